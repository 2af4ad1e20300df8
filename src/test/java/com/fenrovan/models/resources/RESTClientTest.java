/*
 * Checks how RESTClient turns responses into errors. Each request is sent, checkHttpStatus is
 * applied to the response, and failure() returns the RESTException thrown, so its status code,
 * error kind and message can be checked. The first test talks to the server from SpotServerProcess
 * and changes the basic credentials between requests. The second starts a JDK HttpServer that
 * answers only 503 or 403. The third checks that non-ASCII text survives a round trip. After each
 * test the app's sync is waited out, so that none is left running.
 */
package com.fenrovan.models.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenrovan.spot.HostedSpot;
import com.fenrovan.spot.SpotServerProcess;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How RESTClient turns HTTP answers into RESTExceptions (and the messages the app shows),
 * against the stand-in server and, for what it never answers, a tiny server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class RESTClientTest {

    @After
    public void noSyncLeftRunning() {
        HostedSpot.idleUntilSynced();
    }

    @Test
    public void serverAnswersMapToRESTExceptions() throws Exception {
        RESTClient client = new RESTClient(SpotServerProcess.url(), "/reporters/v3", "spot-android/test");
        client.setBasicAuthCredentials("reporter7001", "b299d25c9033a41b");
        HttpResponse ok = client.get("/reporters/7001/reports/sync.json");
        // The call returns without throwing for this answer, so the body can be read as JSON.
        client.checkHttpStatus(ok);
        assertTrue(client.getJSONObject(ok.getEntity()).has("services"));

        RESTException e = failure(client, client.get("/reports/nothing/here.json"));
        assertEquals(404, e.statusCode);
        assertEquals(RESTError.RESOURCE_NOT_FOUND, e.error);
        // getRESTErrorMessage maps only the status code to fixed text, independent of the response
        // body.
        assertEquals("Not found", RESTClient.getRESTErrorMessage(e.statusCode));

        Map<String, String> fields = new HashMap<>();
        fields.put("report[description]", "No service");
        // The form has a description but no service, and no photo, which the server rejects with
        // 422.
        e = failure(client, client.postMultipart("/reports.json", fields, "report[photo]", null));
        assertEquals(422, e.statusCode);
        assertEquals(RESTError.RESOURCE_INVALID, e.error);
        assertEquals("Unprocessable Entity", RESTClient.getRESTErrorMessage(e.statusCode));

        // The same client with a wrong password gets 401.
        client.setBasicAuthCredentials("reporter7001", "wrong");
        e = failure(client, client.get("/reporters/7001/reports/sync.json"));
        assertEquals(401, e.statusCode);
        assertEquals(RESTError.UNAUTHORIZED_ACCESS, e.error);
        assertEquals("Unauthorized", RESTClient.getRESTErrorMessage(e.statusCode));

        // A 403 carries the server's status_message
        client.setBasicAuthCredentials("reporter7003", "0a0a0a0a0a0a0a0a");
        // For this reporter the 403 message is the server's status_message text, not the generic
        // reason.
        e = failure(client, client.get("/reporters/7003/reports/sync.json"));
        assertEquals(403, e.statusCode);
        assertEquals(RESTError.FORBIDDEN_ACCESS, e.error);
        assertEquals("This device has been blocked from reporting. Please call 311 for help.", e.getMessage());
    }

    @Test
    public void serverErrorsAndPlainForbidden() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back from getAddress()
        // before requests are made.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // One handler serves every path: a path ending in /forbidden.json gets 403 with an
            // HTML body, and any other path gets 503 with a JSON status_message.
            boolean forbidden = exchange.getRequestURI().getPath().endsWith("/forbidden.json");
            byte[] body = (forbidden ? "<html>Forbidden</html>" : "{\"status_message\": \"Down for maintenance\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The length is counted in bytes of the UTF-8 body, not in characters.
            exchange.sendResponseHeaders(forbidden ? 403 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        RESTClient client = new RESTClient(host, "/reporters/v3");
        try {
            RESTException e = failure(client, client.get("/reporters/1/reports/sync.json"));
            assertEquals(503, e.statusCode);
            assertEquals(RESTError.SERVER_ERROR, e.error);
            // For 503 the message is the reason phrase, even though the body carries a
            // status_message.
            assertEquals("Service Unavailable", e.getMessage());

            // Without a JSON status_message a 403 keeps the status line's reason
            e = failure(client, client.put("/forbidden.json", "", "application/json"));
            assertEquals(403, e.statusCode);
            assertEquals("Forbidden", e.getMessage());
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void bodiesAreSentAsUTF8() throws Exception {
        RESTClient client = new RESTClient(SpotServerProcess.url(), "/reporters/v3");
        // Non-ASCII characters, which change or break if the body is not encoded as UTF-8.
        String name = "Zo\u00eb \u6771\u4eac";
        HttpResponse created = client.post("/reporters.json", "{\"reporter\": {\"contact\": {\"first_name\": \"" + name + "\"}}}", "application/json");
        client.checkHttpStatus(created);
        // The server echoes the contact back, so equality proves the bytes were sent and decoded
        // as UTF-8.
        assertEquals(name, client.getJSONObject(created.getEntity()).getJSONObject("contact").getString("first_name"));
    }

    private static RESTException failure(RESTClient client, HttpResponse response) {
        try {
            client.checkHttpStatus(response);
        } catch (RESTException e) {
            return e;
        }
        // A response that passes the check means the expected error never happened. The status
        // line is named in the error.
        throw new AssertionError("no RESTException for " + response.getStatusLine());
    }
}
