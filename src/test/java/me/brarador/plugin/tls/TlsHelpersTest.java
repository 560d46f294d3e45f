/*
 * Checks two TLS helpers. A PKCS#12 keystore written with a password must give a colon-separated
 * fingerprint, and reading it back with that password must give the same fingerprint while a wrong
 * password is rejected. Pin normalization must ignore separators, case and whitespace, and must
 * turn null into an empty string.
 */
package me.brarador.plugin.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TlsHelpersTest {
    @TempDir
    Path folder;

    @Test
    void keystoreOpensOnlyWithItsPasswordAndGivesTheSameFingerprint() throws Exception {
        Path keyStore = folder.resolve("certs/frontend.p12");
        String fingerprint = SelfSignedCertificateGenerator.createPkcs12(keyStore, "secret".toCharArray(), "front");

        // Expects exactly 32 upper-case hex pairs joined by colons, with the fingerprint itself as
        // the failure message.
        assertTrue(fingerprint.matches("([0-9A-F]{2}:){31}[0-9A-F]{2}"), fingerprint);
        assertEquals(fingerprint, SelfSignedCertificateGenerator.fingerprintFromPkcs12(keyStore, "secret".toCharArray()));
        assertThrows(IOException.class, () -> SelfSignedCertificateGenerator.fingerprintFromPkcs12(keyStore, "wrong".toCharArray()));
    }

    @Test
    void pinsCompareInEitherForm() {
        assertEquals("abcdef", CertificateFingerprints.normalize("AB:cd EF\n"));
        assertEquals("", CertificateFingerprints.normalize(null));
    }
}
