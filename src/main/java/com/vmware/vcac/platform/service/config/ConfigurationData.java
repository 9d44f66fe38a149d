package com.vmware.vcac.platform.service.config;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the parts of a URL, or of a bare host name with an optional port, which is read as if it
 * began with "https://".
 */
public class ConfigurationData {

    private static final String DEFAULT_SCHEME_PREFIX = "https://";

    /**
     * @return the host of the value
     * @throws IllegalArgumentException if the value is null, no URL or has no host
     */
    public static String extractHost(String value) {
        return parse(value).getHost();
    }

    /**
     * @return the port of the value, or defaultPort when it names none
     * @throws IllegalArgumentException if the value is null, no URL or has no host
     */
    public static int extractPort(String value, int defaultPort) {
        int port = parse(value).getPort();
        return port == -1 ? defaultPort : port;
    }

    /**
     * @return the path of the value, or defaultPath when it is empty
     * @throws IllegalArgumentException if the value is null, no URL or has no host
     */
    public static String extractPath(String value, String defaultPath) {
        String path = parse(value).getRawPath();
        return StringUtils.isEmpty(path) ? defaultPath : path;
    }

    /**
     * @return the query of the value, or null when it has none
     * @throws IllegalArgumentException if the value is null, no URL or has no host
     */
    public static String extractQuery(String value) {
        return parse(value).getRawQuery();
    }

    private static URI parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("The URL must not be null.");
        }
        String url = value.contains("://") ? value : DEFAULT_SCHEME_PREFIX + value;
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not a URL: " + value, e);
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("No host in URL: " + value);
        }
        return uri;
    }
}
