/*
 * Starts the Spot server once per JVM and returns its URL. The URL is cached in a system property,
 * so every later call, from any test class, gets it without starting another process. synchronized
 * stops two threads from each starting one.
 */
package com.fenrovan.spot;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/* Starts the stand-in Spot server (stubs/server) once per JVM on 127.0.0.1 and gives its URL */
public class SpotServerProcess {

    private static final String PROPERTY = "spot.server.url";

    public static synchronized String url() {
        String url = System.getProperty(PROPERTY);
        if (url != null) {
            return url;
        }
        try {
            File java = new File(System.getProperty("java.home"), "bin/java");
            // Port argument 0 lets the server pick a free port. It then prints a line containing
            // its URL.
            Process process = new ProcessBuilder(java.getPath(), "stubs/server/SpotServer.java", "0")
                    .redirectErrorStream(true).start();
            // The shutdown hook stops the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null && !line.contains("listening on ")) {
                System.out.println(line);
            }
            if (line == null) {
                throw new IllegalStateException("Spot server did not start");
            }
            url = line.substring(line.indexOf("http://")).trim();
            // Reads the rest of the output so the server never blocks on a full pipe. As a daemon
            // thread, it does not keep the JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    while (reader.readLine() != null) { }
                } catch (Exception ignored) { }
            });
            drain.setDaemon(true);
            drain.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(PROPERTY, url);
        return url;
    }
}
