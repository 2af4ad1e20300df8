/*
 * Robolectric tests of the HTTP helpers RESTRequest, MultipartFormPost and MultipartFormPostEx,
 * run against the server at SpotServerProcess.url() with the app's own reporter credentials. setUp
 * calls HostedSpot.idleUntilSynced(), sets the reporters API base and writes a temporary photo
 * file. The tests then send GET, form POST, PUT and multipart requests and check the status codes
 * and bodies. The asynchronous helpers report into an Answer, and send and the threaded test wait
 * on its done flag through HostedSpot.idleUntil. The synchronous test also runs a sync and reads
 * the stored report back.
 */
package com.fenrovan.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotServerProcess;
import com.fenrovan.spot.models.Report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

    /**
     * The non-ASCII character makes the equality checks on description fail if the text is
     * re-encoded anywhere between the form field and the stored report.
     */
    private static final String DESCRIPTION = "Tagged utility box by the caf\u00e9";

    private String api;
    private File photo;

    @Before
    public void setUp() throws Exception {
        HostedSpot.idleUntilSynced();
        api = SpotServerProcess.url() + "/reporters/v3";
        // Every byte value, more than one 1 KB buffer's worth
        byte[] bytes = new byte[2560];
        // (byte) i wraps every 256, so the 2560 bytes are the values 0 to 255 repeated ten times;
        // for example, i = 300 stores 44.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        photo = File.createTempFile("photo", ".jpg");
        // deleteOnExit removes the file only when the JVM exits, so each setUp leaves one more
        // temporary file until then.
        photo.deleteOnExit();
        Files.write(photo.toPath(), bytes);
    }

    /** What a RESTRequest's listener got: the status and body, or nothing (status 0) when the request failed. */
    private static class Answer implements RESTRequest.RESTRequestListener {
        /**
         * done is volatile because the listener may run on another thread while idleUntil reads
         * done on the test thread. status and body are written before done, so a reader that sees
         * done as true also sees them.
         */
        volatile boolean done;
        int status;
        String body;

        @Override
        public void handleRESTResponse(RESTRequest request, HttpResponse response) {
            try {
                // A null response means the request failed, so status stays 0 and body stays null,
                // which is what the refused-connection case asserts.
                if (response != null) {
                    status = response.getStatusLine().getStatusCode();
                    body = EntityUtils.toString(response.getEntity());
                }
            } catch (Exception e) {
                // If reading the entity fails, the status already read is kept and the exception
                // text goes into body, so the assertions print it.
                body = e.toString();
            }
            done = true;
        }
    }

    /**
     * Basic credentials are set only when auth is true, so the same path can be tried with and
     * without them; the method name is passed to RESTRequest unchanged.
     */
    private Answer send(String method, String base, String path, Map<String, String> data, boolean auth) {
        Answer answer = new Answer();
        RESTRequest request = new RESTRequest(answer);
        if (auth) {
            request.setBasicAuthCredentials(Spot.reporter.getUsername(), Spot.reporter.getPassword());
        }
        request.sendDataToURL(data, base, path, method);
        HostedSpot.idleUntil(() -> answer.done);
        return answer;
    }

    private static String read(InputStream in) throws Exception {
        // The try-with-resources closes the passed stream even if reading throws, and the bytes
        // are decoded as UTF-8.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), UTF_8);
        }
    }

    /** A report of the app's reporter, kept to that reporter (not shared), as form fields. */
    private static Map<String, String> reportFields() {
        // Map.of gives six fixed fields, but its iteration order is unspecified, so the forEach
        // calls below add the fields in no set order.
        return Map.of("report[service_id]", "302",
                "report[location][coordinates]", "32.7555,-97.3308",
                "report[location][address]", "400 Main St, Fort Worth, TX 76102",
                "report[description]", DESCRIPTION,
                "report[details][surface]", "wall",
                "report[shared]", "false");
    }

    /** RESTRequest sends GET (query from its data, Basic auth on challenge), form POST and PUT, and reports failures as null. */
    @Test
    public void restRequest() throws Exception {
        String sync = "/reporters/" + Spot.settings.getReporterId() + "/reports/sync.json";
        Answer get = send("GET", api, sync, Map.of("limit", "1"), true);
        assertEquals(200, get.status);
        JSONObject result = new JSONObject(get.body);
        assertEquals(9, result.getJSONArray("services").length());
        assertEquals("limit=1 sent in the query", 1, result.getJSONArray("reports").length());
        // The same GET without credentials gets 401, which shows that the first GET was authorised
        // only by the Basic credentials that send added.
        assertEquals(401, send("GET", api, sync, null, false).status);

        // The server reads reporters as JSON only: a form body reaches the route and is refused there (a wrong method would be 404)
        Answer post = send("POST", api, "/reporters.json", Map.of("reporter[app_version]", "3.25.0"), false);
        assertEquals(422, post.status);
        assertTrue(post.body, post.body.contains("Expected"));
        // A PUT to the reporter's own record, sent with credentials, is refused the same way, so
        // PUT also reaches its route with a form body.
        assertEquals(422, send("PUT", api, "/reporters/" + Spot.settings.getReporterId() + ".json", Map.of("reporter[app_version]", "3.25.0"), true).status);

        // Nothing is expected to listen on port 1 of loopback, so the connection fails and the
        // listener gets a null response.
        Answer refused = send("GET", "http://127.0.0.1:1", sync, null, false);
        assertEquals(0, refused.status);
        assertNull(refused.body);

        // Without a listener a failed request ends quietly, not with an uncaught exception
        Throwable[] crash = new Throwable[1];
        // The default handler is swapped here and restored in finally. A crash on the helper's
        // thread is then recorded instead of reaching the runner, and later tests keep the
        // original handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            new RESTRequest(null).sendDataToURL(null, "http://127.0.0.1:1", sync, "GET");
            // The loop waits up to 20 seconds on each thread named sendDataToURL; if that thread
            // has already ended, the loop finds nothing and the assertion runs at once.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("sendDataToURL")) thread.join(20000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    /** MultipartFormPost posts fields and a photo on its own thread and hands the connection to its handler. */
    @Test
    public void multipartFormPostThreaded() throws Exception {
        Answer answer = new Answer();
        // The handler gets the open HttpURLConnection and reads the response itself, and any
        // failure becomes body text so the status assertion prints it.
        MultipartFormPost post = new MultipartFormPost((multipartPost, conn) -> {
            try {
                answer.status = conn.getResponseCode();
                answer.body = read(conn.getInputStream());
            } catch (Exception e) {
                answer.body = e.toString();
            }
            answer.done = true;
        }, Spot.reporter.getUsername(), Spot.reporter.getPassword(), null);
        post.setServiceDomain(SpotServerProcess.url());
        post.setServiceAPI("/reporters/v3/reports.json");
        // post::addBasicField fits the BiConsumer that Map.forEach takes, so each key and value is
        // added as one form field.
        reportFields().forEach(post::addBasicField);
        // The photo read in short pieces, as a pipe gives them
        post.addFileField("report[photo]", "box.jpg", new FileInputStream(photo) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        }, "image/jpeg");
        post.performPost();
        HostedSpot.idleUntil(() -> answer.done);

        // The body is passed as the failure message, so an answer other than 201 prints what the
        // server said.
        assertEquals(answer.body, 201, answer.status);
        JSONObject report = new JSONObject(answer.body);
        assertEquals(DESCRIPTION, report.getString("description"));
        assertEquals("wall", report.getJSONObject("details").getString("surface"));
        assertEquals(Spot.settings.getReporterId(), report.getString("reporter_id"));
        // The stored photo is downloaded from the URL in the response and compared byte for byte
        // with the file, which catches any truncation or change during streaming.
        HttpURLConnection image = (HttpURLConnection) new URL(report.getJSONArray("photos").getJSONObject(0).getString("image_url")).openConnection();
        try (InputStream in = image.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    /** MultipartFormPostEx posts synchronously; the report then comes to the app with its next sync. Without credentials: 401. */
    @Test
    public void multipartFormPostExSynchronous() throws Exception {
        MultipartFormPostEx post = new MultipartFormPostEx(Spot.reporter.getUsername(), Spot.reporter.getPassword(), null);
        post.setServiceDomain(SpotServerProcess.url());
        post.setServiceAPI("/reporters/v3/reports.json");
        reportFields().forEach(post::addBasicField);
        post.addFileField("report[photo]", "box.jpg", new FileInputStream(photo), "image/jpeg");
        assertEquals(201, post.execute().getResponseCode());

        Spot.service.sync();
        HostedSpot.idleUntilSynced();
        // get(0) takes the first authored report and expects it to be the one just posted; it
        // throws if the list is empty.
        Report mine = Report.authored().get(0);
        assertEquals(DESCRIPTION, mine.getDescription());
        assertTrue(mine.hasPhoto());

        // With a null username and password the post carries no credentials, so the server answers
        // 401; no photo field is added in this case.
        MultipartFormPostEx anonymous = new MultipartFormPostEx(null, null, null);
        anonymous.setServiceDomain(SpotServerProcess.url());
        anonymous.setServiceAPI("/reporters/v3/reports.json");
        reportFields().forEach(anonymous::addBasicField);
        assertEquals(401, anonymous.execute().getResponseCode());
    }
}
