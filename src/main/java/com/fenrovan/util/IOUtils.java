/*
 * Copies an input stream to an output stream in 1 KB chunks until read returns -1, leaving both
 * streams open and unflushed for the caller.
 */
package com.fenrovan.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];

        int bytesRead;
        while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
}
