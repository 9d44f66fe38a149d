/*
 * Tests for FileCertificateStore, run on a keystore file in a temporary folder. They check that a
 * missing file is created and protected by its password, and that key, certificate and deletion
 * changes reach the file at once. They also check that a trusted certificate replaces a key entry,
 * that the store type can be chosen, and that the store reports the registered BouncyCastle
 * provider. Most checks reopen the file with a new store, so they test what was written to disk,
 * not in-memory state.
 */
package com.vmware.vcac.platform.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests FileCertificateStore on a store file in a temporary folder.
 */
class FileCertificateStoreTest {

    /**
     * Created once for all tests in createCertificate and only read afterwards.
     */
    private static KeyPair keyPair;
    private static X509Certificate certificate;

    /**
     * A fresh folder for each test, so every test starts with no store file.
     */
    @TempDir
    File folder;

    /**
     * Self-signed: subject and issuer are both "CN=test", the serial is 1, and the certificate is
     * signed with its own EC private key. It is valid for one day, 86,400,000 ms being 24 × 60 ×
     * 60 × 1000.
     */
    @BeforeAll
    static void createCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=test");
        Date now = new Date();
        certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
                        new Date(now.getTime() + 86_400_000L), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA")
                                .build(keyPair.getPrivate())));
    }

    /**
     * Returns a new File for the same path on each call, so several store instances can open one
     * file.
     */
    private File storeFile() {
        return new File(this.folder, "store.p12");
    }

    @Test
    void missingFileIsCreatedAndOpensOnlyWithItsPassword() {
        // The first construction must create the file. The second succeeds with the same password,
        // and a wrong password fails with CertificateStoreException.
        new FileCertificateStore(storeFile(), "secret");

        assertTrue(storeFile().isFile());
        new FileCertificateStore(storeFile(), "secret");
        assertThrows(CertificateStoreException.class,
                () -> new FileCertificateStore(storeFile(), "wrong"));
    }

    @Test
    void importedKeyAndCertificateAreSavedAtOnce() {
        new FileCertificateStore(storeFile(), "secret")
                .importCertificate("web", certificate, keyPair.getPrivate());

        // No save call comes between import and reopen, so import must write the file itself. A
        // single self-signed certificate forms a chain of length one.
        FileCertificateStore reopened = new FileCertificateStore(storeFile(), "secret");
        assertEquals(keyPair.getPrivate(), reopened.getPrivateKey("web"));
        assertEquals(certificate, reopened.getCertificate("web"));
        assertEquals(List.of(certificate), reopened.getCertificateChain("web"));
    }

    @Test
    void trustedCertificateReplacesEntryUnderItsAlias() {
        FileCertificateStore store = new FileCertificateStore(storeFile(), "secret");
        store.importCertificate("ca", certificate, keyPair.getPrivate());

        // The two-argument import stores only a certificate, so the same alias afterwards has a
        // certificate but no private key or chain.
        store.importCertificate("ca", certificate);

        FileCertificateStore reopened = new FileCertificateStore(storeFile(), "secret");
        assertEquals(certificate, reopened.getCertificate("ca"));
        assertNull(reopened.getCertificateChain("ca"));
        assertNull(reopened.getPrivateKey("ca"));
    }

    @Test
    void deletedEntryIsGone() {
        FileCertificateStore store = new FileCertificateStore(storeFile(), "secret");
        store.importCertificate("web", certificate, keyPair.getPrivate());

        // Deletion is checked both on the same instance and on a reopened one.
        store.deleteCertificate("web");

        assertNull(store.getCertificate("web"));
        assertNull(store.getPrivateKey("web"));
        assertNull(new FileCertificateStore(storeFile(), "secret").getCertificate("web"));
    }

    @Test
    void givenStoreTypeIsUsed() throws Exception {
        byte[] jksMagic = { (byte) 0xFE, (byte) 0xED, (byte) 0xFE, (byte) 0xED };
        File jksFile = new File(this.folder, "store.jks");

        // The JKS file is expected to start with the four header bytes in jksMagic. The file
        // written with the default type must start differently.
        new FileCertificateStore(jksFile, "secret", "JKS");
        new FileCertificateStore(storeFile(), "secret");

        assertArrayEquals(jksMagic, Arrays.copyOf(Files.readAllBytes(jksFile.toPath()), 4));
        assertFalse(Arrays.equals(jksMagic,
                Arrays.copyOf(Files.readAllBytes(storeFile().toPath()), 4)));
    }

    @Test
    void securityProviderIsTheRegisteredBouncyCastle() {
        // Compared by identity: the store must hand out the very instance registered in
        // java.security.Security under "BC".
        assertSame(Security.getProvider("BC"), FileCertificateStore.getSecurityProvider());
    }
}
