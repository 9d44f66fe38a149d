package com.vmware.vcac.platform.security;

/**
 * Thrown when a certificate store cannot be opened, saved or read.
 */
public class CertificateStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message and the failure that caused it.
     */
    public CertificateStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates the exception from the failure that caused it.
     */
    public CertificateStoreException(Throwable cause) {
        super(cause);
    }
}
