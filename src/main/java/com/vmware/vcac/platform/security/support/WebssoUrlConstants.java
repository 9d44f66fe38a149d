package com.vmware.vcac.platform.security.support;

import org.apache.commons.lang3.StringUtils;

/**
 * URL parts shared by the web single sign-on endpoints.
 */
public class WebssoUrlConstants {

    /**
     * Starts the path fragment that names a tenant.
     */
    public static final String TENANT_PATH_PREFIX = "/t/";

    /**
     * @param defaultTenant the tenant of the current request
     * @return "/t/" and the tenant, or "" when the tenant is null or empty
     */
    public static String getCurrentTenantPathFragment(String defaultTenant) {
        if (StringUtils.isEmpty(defaultTenant)) {
            return StringUtils.EMPTY;
        }
        return TENANT_PATH_PREFIX + defaultTenant;
    }
}
