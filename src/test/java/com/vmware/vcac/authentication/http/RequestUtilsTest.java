/*
 * Tests for RequestUtils, run on mock servlet requests. They cover building a base URL and a
 * redirect URL from the request's scheme, host, port, context path and query. They also cover
 * saving a redirect URL and restoring it against an accepted host, unwrapping request wrappers,
 * Base64 coding of redirect URLs, and reading Authorization headers.
 */
package com.vmware.vcac.authentication.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Tests RequestUtils on mock servlet requests.
 */
class RequestUtilsTest {

    /**
     * Builds a GET request on server "host" for "/SAAA/some/endpoint", with "/SAAA" as context
     * path, so the expected URLs differ only in scheme, port and query.
     */
    private static MockHttpServletRequest request(String scheme, int port) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/SAAA/some/endpoint");
        request.setScheme(scheme);
        request.setServerName("host");
        request.setServerPort(port);
        request.setContextPath("/SAAA");
        return request;
    }

    /**
     * Saves and restores through the same request object, so the restore sees exactly what the
     * save stored.
     */
    private static String restore(String savedUrl, String acceptedHost) {
        MockHttpServletRequest request = request("https", 443);
        RequestUtils.saveRedirectUrl(savedUrl, request);
        return RequestUtils.restoreRedirectUrl(acceptedHost, request);
    }

    @Test
    void baseUrlHasPortOnlyWhenNotDefaultAndTenantFragment() {
        // Port 8080 is not the default for http, so it stays in the URL, and tenant "qe" adds
        // "/t/qe". With https on 443 and a null tenant, both port and fragment are left out.
        assertEquals("http://host:8080/SAAA/t/qe",
                RequestUtils.getBaseUrl(request("http", 8080), "qe"));
        assertEquals("https://host/SAAA", RequestUtils.getBaseUrl(request("https", 443), null));
    }

    @Test
    void redirectUrlIsFullRequestUrlWithQuery() {
        // 8443 is not the https default, so it appears, and the query string follows the path
        // after "?".
        MockHttpServletRequest request = request("https", 8443);
        request.setQueryString("a=b");

        assertEquals("https://host:8443/SAAA/some/endpoint?a=b",
                RequestUtils.buildRedirectUrl(request));
    }

    @Test
    void restoredUrlOnAcceptedHostIsUnchanged() {
        // The host comparison ignores case: "NODE.example.test" matches "node.example.test", and
        // the saved URL comes back with its original case and an explicit ":443" untouched.
        assertEquals("https://NODE.example.test/SAAA/x?y=1",
                restore("https://NODE.example.test/SAAA/x?y=1", "node.example.test"));
        assertEquals("https://node.example.test:443/x",
                restore("https://node.example.test:443/x", "node.example.test"));
    }

    @Test
    void restoredUrlOnOtherHostOrPortMovesToAcceptedHost() {
        // Scheme, host and port all change to the accepted ones, while path and query are kept. A
        // port that differs from the accepted host's, such as 9443 against the https default, is
        // also replaced.
        assertEquals("https://node.example.test:8443/SAAA/x?y=1",
                restore("http://evil.test:8080/SAAA/x?y=1", "node.example.test:8443"));
        assertEquals("https://node.example.test/x",
                restore("https://node.example.test:9443/x", "node.example.test"));
    }

    @Test
    void restoredUrlIsNullWhenNothingOrNoUrlWasSaved() {
        // A missing or unparseable saved URL yields null, but an empty accepted host is expected
        // to throw.
        assertNull(restore(null, "node.example.test"));
        assertNull(restore("http://[bad", "node.example.test"));
        assertThrows(IllegalArgumentException.class, () -> restore("https://h/x", ""));
    }

    @Test
    void originalRequestIsInnermostOfNestedWrappers() {
        // Two nested wrappers, so unwrapping must go more than one level deep.
        MockHttpServletRequest request = request("https", 443);
        HttpServletRequestWrapper wrapper =
                new HttpServletRequestWrapper(new HttpServletRequestWrapper(request));

        assertSame(request, RequestUtils.getOriginalRequest(wrapper));
    }

    @Test
    void redirectUrlBase64RoundTrip() {
        String url = "https://host/SAAA/x?a=b&c=d";

        // Standard Base64 with padding: the one byte of "a" encodes to four characters ending in
        // "==". Text that is not valid Base64 makes decoding throw.
        assertEquals("YQ==", RequestUtils.encodeRedirectUrl("a"));
        assertEquals(url, RequestUtils.decodeRedirectUrl(RequestUtils.encodeRedirectUrl(url)));
        assertThrows(IllegalArgumentException.class,
                () -> RequestUtils.decodeRedirectUrl("not base64!"));
    }

    @Test
    void authorizationHeadersInOrderOrNull() {
        MockHttpServletRequest request = request("https", 443);
        // With no Authorization header the result is null, not an empty array. Repeated headers
        // come back in the order they were added.
        assertNull(RequestUtils.getAuthorizationHeaders(request));

        request.addHeader("Authorization", "Basic a");
        request.addHeader("Authorization", "Bearer b");
        assertArrayEquals(new String[] { "Basic a", "Bearer b" },
                RequestUtils.getAuthorizationHeaders(request));
    }
}
