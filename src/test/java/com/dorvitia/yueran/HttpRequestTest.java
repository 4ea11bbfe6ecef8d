/*
 * Tests httpRequest through an echo handler that returns the method and the received body, so each
 * answer shows what was sent. POST arguments arrive as a JSON array of key/value objects. Failures
 * answer on the failure tag with the status or exception text. HttpParams is also checked
 * directly.
 */
package com.dorvitia.yueran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvitia.util.HttpParams;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

public class HttpRequestTest extends UnityCallTest {

    @Before
    public void serveEcho() {
        // Answers with the request's method and the body that it sent.
        server.createContext("/echo", exchange -> {
            // The whole request body is read before the reply is sent.
            byte[] sent = exchange.getRequestBody().readAllBytes();
            byte[] body = (exchange.getRequestMethod() + " " + new String(sent, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void getAnswersWithTheBody() throws Exception {
        activity.httpRequest(url("/echo"), "GET", "", "ok", "fail");

        // An empty body leaves only the trailing space after the method.
        assertEquals("ok|GET ", await("ok"));
    }

    @Test
    public void postSendsTheArgumentsAsAnEncodedForm() throws Exception {
        String args = "[{\"key\":\"name\",\"value\":\"a b&c\"},{\"key\":\"id\",\"value\":\"7\"}]";
        activity.httpRequest(url("/echo"), "POST", args, "ok", "fail");

        // Pairs keep array order and are joined with &; in values, a space becomes + and & becomes
        // %26.
        assertEquals("ok|POST name=a+b%26c&id=7", await("ok"));
    }

    @Test
    public void postWithArgumentsThatAreNoJsonArraySendsNone() throws Exception {
        activity.httpRequest(url("/echo"), "POST", "", "ok", "fail");

        assertEquals("ok|POST ", await("ok"));
    }

    @Test
    public void statusOtherThan200OrNoServerAnswersOnTheFailTag() throws Exception {
        activity.httpRequest(url("/missing"), "GET", "", "ok", "fail");
        assertTrue(await("fail").contains("404"));

        // With the server stopped the connection is refused, and the answer names
        // ConnectException.
        server.stop(0);
        activity.httpRequest(url("/echo"), "GET", "", "ok", "unreachable");
        assertTrue(await("unreachable").contains("ConnectException"));
    }

    @Test
    public void paramsLeaveOutNullValuesAndEncodeValuesOnly() {
        HttpParams params = new HttpParams();
        params.add("a key", "a value");
        params.add("none", null);
        params.add("z", "1");

        // The key "a key" stays unencoded while its value is encoded, and the pair with a null
        // value is dropped entirely.
        assertEquals("a key=a+value&z=1", params.toQueryString(true));
    }
}
