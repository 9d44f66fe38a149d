package com.vmware.o11n.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Registers the BouncyCastle security provider.
 */
public class SecurityProviderUtils {

    /**
     * Registers the BouncyCastle provider with java.security.Security unless a provider of its
     * name is registered already.
     *
     * @return the registered provider
     */
    public static synchronized Provider configureSecurityProvider() {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        return provider;
    }
}
