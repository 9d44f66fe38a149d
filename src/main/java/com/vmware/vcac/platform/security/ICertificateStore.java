package com.vmware.vcac.platform.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A store of private keys with their certificates, and of trusted certificates, each kept under
 * an alias.
 */
public interface ICertificateStore {

    /**
     * Returns the private key stored under the given alias, or null if none.
     */
    PrivateKey getPrivateKey(String alias);

    /**
     * Returns the certificate chain stored under the given alias, or null if none.
     */
    List<X509Certificate> getCertificateChain(String alias);

    /**
     * Returns the certificate stored under the given alias, or null if none.
     */
    X509Certificate getCertificate(String certificateAlias);

    /**
     * Stores the private key with its certificate under the given alias, replacing any entry
     * already there.
     */
    void importCertificate(String alias, X509Certificate certificate, PrivateKey privateKey);

    /**
     * Removes the entry stored under the given alias.
     */
    void deleteCertificate(String alias);
}
