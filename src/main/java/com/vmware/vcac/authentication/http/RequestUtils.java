/*
 * Static helpers for HTTP authentication flows that build URLs from a servlet request and carry a
 * redirect target across a login round trip. A caller stores the target with saveRedirectUrl as a
 * request attribute. Later, restoreRedirectUrl reads that same attribute and rewrites it onto an
 * accepted host and port when its own host or port differ. The redirect URL can also travel as
 * Base64 text through encodeRedirectUrl and decodeRedirectUrl, which both use UTF-8 so they
 * round-trip.
 */
package com.vmware.vcac.authentication.http;

import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.platform.service.config.ConfigurationData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.Assert;

public class RequestUtils {
    private static Logger log = LoggerFactory.getLogger(RequestUtils.class);

    private static final String DEFAULT_CHARSET = "utf-8";

    /**
     *
     * @param request
     * @return Base url from the current request. Will return something like:
     *         "https://host/SAAA"
     */
    public static String getBaseUrl(HttpServletRequest request,
            String defaultTenant) {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        String tenantPath = WebssoUrlConstants
                .getCurrentTenantPathFragment(defaultTenant);

        String portString = isDefaultPort(request) ? StringUtils.EMPTY : ":"
                + serverPort;

        return String.format("%s://%s%s%s%s", scheme, serverName,
                portString, contextPath, tenantPath);
    }

    private static boolean isDefaultPort(HttpServletRequest request) {
        String scheme = request.getScheme();
        int serverPort = request.getServerPort();
        if (scheme.equals("http") && serverPort == 80) {
            return true;
        }
        if (scheme.equals("https") && serverPort == 443) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param request
     * @return The current request url and query string. Will return something
     *         like: "https://host:443/SAAA/some/endpoint?a=b"
     */
    public static String buildRedirectUrl(HttpServletRequest request) {
        return UrlUtils.buildFullRequestUrl(request);
    }

    /**
     * @param redirectUrl url to redirect.
     * @param request
     */
    public static void saveRedirectUrl(String redirectUrl,
            HttpServletRequest request) {

        // The attribute name must match the one read in restoreRedirectUrl, and the value is
        // scoped to this request object.
        request.setAttribute("savedRequest", redirectUrl);
    }

    /**
     *
     * @param acceptedHostName
     *            - Usually the current node host name. The extracted host from
     *            the redirect url will be compared with this host and if they do
     *            not match, the redirect url will be replaced with the current
     *            node host name.
     * @param request
     * @return The url to redirect appropriately filtered.
     */
    public static String restoreRedirectUrl(String acceptedHostName,
            HttpServletRequest request) {
        Assert.hasText(acceptedHostName);

        String acceptedHost = ConfigurationData.extractHost(acceptedHostName);
        // Both the accepted and the restored URL are parsed with the same fallback port of 443, so
        // they are compared on equal terms.
        int acceptedPort = ConfigurationData.extractPort(acceptedHostName, 443);

        String restoredUrl = (String) request
                .getAttribute("savedRequest");

        try {
            String restoredHost = ConfigurationData.extractHost(restoredUrl);
            int restoredPort = ConfigurationData.extractPort(restoredUrl, 443);

            if (!StringUtils.equalsIgnoreCase(acceptedHost, restoredHost)
                    || acceptedPort != restoredPort) {
                log.warn(
                        "Invalid redirect URL detected: {}. Either there is a system misconfiguration or the redirect URL was tampered.",
                        restoredUrl);

                String restoredPath = ConfigurationData.extractPath(
                        restoredUrl, StringUtils.EMPTY);
                String restoredQuery = ConfigurationData
                        .extractQuery(restoredUrl);

                restoredUrl = UrlUtils.buildFullRequestUrl("https", acceptedHost,
                        acceptedPort, restoredPath, restoredQuery);
            }
        } catch (IllegalArgumentException e) {
            // A saved value that the parsers reject yields null instead of a URL, so callers must
            // handle a null result.
            log.warn("Invalid redirect URL detected: {}. Parent exception: {}.", restoredUrl, e);
            restoredUrl = null;
        }
        return restoredUrl;
    }

    public static HttpServletRequest getOriginalRequest(
            HttpServletRequest request) {
        // Unwraps recursively so nested wrappers are peeled back to the innermost request; a
        // request that is not a wrapper is returned as is.
        if (request instanceof HttpServletRequestWrapper) {
            return getOriginalRequest((HttpServletRequest) ((HttpServletRequestWrapper) request)
                    .getRequest());
        }
        return request;
    }

    public static String encodeRedirectUrl(String redirectUrl) {
        try {
            // Base64 of the UTF-8 bytes; the checked exception cannot occur in practice because
            // UTF-8 is a charset every Java platform must support.
            return new String(Base64.getEncoder()
                    .encode(redirectUrl.getBytes(DEFAULT_CHARSET)),
                    DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(String.format(
                    "Cannot find default charset %s", DEFAULT_CHARSET));
        }

    }

    public static String decodeRedirectUrl(String relayState) {
        try {
            // Reverses encodeRedirectUrl; input that is not valid Base64 makes the decoder throw
            // IllegalArgumentException, which is not caught here.
            return new String(
                    Base64.getDecoder().decode(relayState), DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(String.format(
                    "Cannot find default charset %s", DEFAULT_CHARSET));
        }
    }

    public static String[] getAuthorizationHeaders(HttpServletRequest servletRequest) {
        Enumeration<String> headers = servletRequest.getHeaders("Authorization");

        // Returns null rather than an empty array when the request has no Authorization header;
        // otherwise it returns all values in the order the container supplies them.
        if (headers != null && headers.hasMoreElements()) {
            ArrayList<String> list = new ArrayList<String>();

            while (headers.hasMoreElements()) {
                list.add(headers.nextElement());
            }

            return list.toArray(new String[list.size()]);
        }

        return null;
    }
}
