/*
 * Keeps certificates and private keys in a KeyStore backed by a single file. The constructor loads
 * the file, or creates and writes an empty store when the file is not found, so the object is
 * usable right after construction. Reads go to the in-memory KeyStore, while each import or delete
 * rewrites the whole file through save. One password protects both the file and every private key
 * entry.
 */
package com.vmware.vcac.platform.security;

import com.vmware.o11n.security.SecurityProviderUtils;
import com.vmware.vcac.platform.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class FileCertificateStore implements ICertificateStore {

    /**
     * Configured once when the class is initialized, shared across instances and exposed through
     * getSecurityProvider.
     */
    private static final Provider defaultProvider = SecurityProviderUtils.configureSecurityProvider();

    private final File storeFile;
    /**
     * Serves as the store integrity password in load and save and as the protection password for
     * every key entry, so a store written with one password cannot be opened with another.
     */
    private final char[] password;
    /**
     * Not final because load and initEmptyKeystore each replace it with a new instance.
     */
    private KeyStore keyStore;
    private final String keystoreType;

    /*
     * Exposes the configured default provider.
     */
    static Provider getSecurityProvider() {
        return defaultProvider;
    }

    public FileCertificateStore(File storeFile, String password) {
        this(storeFile, password, KeyStore.getDefaultType());
    }

    public FileCertificateStore(File storeFile, String password, String keystoreType) {
        Assert.notNull(storeFile, "'storeFile' must not be null.");
        Assert.notNull(password, "'password' must not be null.");

        this.storeFile = storeFile;
        this.password = password.toCharArray();
        if (keystoreType == null) {
            this.keystoreType = KeyStore.getDefaultType();
        } else {
            this.keystoreType = keystoreType;
        }

        // Because loading happens here, construction fails with CertificateStoreException when the
        // file exists but cannot be read, and creates the file when it is missing.
        load();
    }

    void load() {
        try (InputStream input = new FileInputStream(storeFile)) {
            keyStore = KeyStore.getInstance(this.keystoreType);
            keyStore.load(input, this.password);
        } catch (FileNotFoundException e) {
            // A missing file is not an error: an empty store is created and written to the same
            // path.
            initEmptyKeystore();
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                | IOException e) {
            // Either the wrong store password has been specified, or the store
            // is corrupt. This code can't recover from that, so throw an
            // exception and let the caller handle it.
            throw new CertificateStoreException(String.format(
                    "Unable to open certificate store at %s, reason: %s",
                    storeFile.getAbsolutePath(), e.getMessage()), e);
        }
    }

    /**
     * Persist any changes to the file on disk.
     */
    void save() {
        // The whole keystore is rewritten on every call; a KeyStoreException from store means the
        // KeyStore was never loaded.
        try (OutputStream output = new FileOutputStream(storeFile)) {
            keyStore.store(output, password);
        } catch (KeyStoreException e) {
            throw new IllegalStateException("The certificate store was not initialized.", e);
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new CertificateStoreException(String.format(
                    "Unable to save certificate store at %s, reason: %s",
                    this.storeFile.getAbsolutePath(), e.getMessage()), e);
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            // The key password is the store password. An alias that is missing or holds only a
            // certificate gives null, since KeyStore.getKey returns null in those cases.
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            throw new CertificateStoreException(e);
        }
    }

    /**
     * Returns the certificate chain stored under the given alias, or null if none.
     */
    @Override
    public List<X509Certificate> getCertificateChain(String alias) {
        Certificate[] certificateChain;
        try {
            certificateChain = keyStore.getCertificateChain(alias);

            // KeyStore gives no chain for unknown aliases or trusted-certificate entries, so both
            // cases yield null rather than an empty list.
            if (certificateChain == null) {
                return null;
            }

            List<X509Certificate> certificateList = new ArrayList<X509Certificate>();
            for (Certificate certificate : certificateChain) {
                certificateList.add((X509Certificate) certificate);
            }

            return certificateList;
        } catch (KeyStoreException e) {
            throw new IllegalStateException("The certificate store was not initialized", e);
        }
    }

    /**
     * Initialization of empty keystore if non-existing.
     */
    private void initEmptyKeystore() {
        try (OutputStream output = new FileOutputStream(storeFile)) {
            keyStore = KeyStore.getInstance(this.keystoreType);
            // Loading from a null stream creates an empty keystore, which is stored right away so
            // the file exists for later loads.
            keyStore.load(null, null); // initialize.
            keyStore.store(output, password);
        } catch (NoSuchAlgorithmException | CertificateException | IOException
                | KeyStoreException e) {
            throw new CertificateStoreException(String.format(
                    "Unable to initialize empty certificate store at %s, reason: %s",
                    storeFile.getAbsolutePath(), e.getMessage()), e);
        }
    }

    @Override
    public X509Certificate getCertificate(String certificateAlias) {
        try {
            // Returns null for an unknown alias; for a key entry, KeyStore gives the first
            // certificate of its chain.
            return (X509Certificate) keyStore.getCertificate(certificateAlias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void importCertificate(String alias, X509Certificate certificate, PrivateKey privateKey) {
        try {
            // Any existing entry under the alias is removed first so the import replaces it; the
            // key is stored with a chain of just this certificate.
            keyStore.deleteEntry(alias);
            keyStore.setKeyEntry(alias, privateKey, password,
                    ArrayUtil.asArray(new X509Certificate[] { certificate }));
            save();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }

    }

    public void importCertificate(String alias, X509Certificate certificate) {
        try {
            // Stores the certificate without a private key, as a trusted-certificate entry,
            // replacing whatever the alias held before.
            keyStore.deleteEntry(alias);
            keyStore.setCertificateEntry(alias, certificate);
            save();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void deleteCertificate(String alias) {
        try {
            keyStore.deleteEntry(alias);
            save();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "FileCertificateStore [storeFile=" + this.storeFile + ", keystoreType="
                + this.keystoreType + "]";
    }

}
