package me.brarador.plugin.tls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Locale;

public final class CertificateFingerprints {
    private static final HexFormat PRETTY_HEX = HexFormat.ofDelimiter(":").withUpperCase();

    private CertificateFingerprints() {
    }

    /**
     * SHA-256 of the DER encoding as upper-case hex pairs joined by colons, the form that is logged
     * and saved as a pin.
     */
    public static String sha256(X509Certificate certificate) throws CertificateEncodingException {
        try {
            return PRETTY_HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * The form two pins are compared in: colons and white space dropped, lower case; null gives "".
     */
    public static String normalize(String fingerprint) {
        return fingerprint == null ? "" : fingerprint.replaceAll("[:\\s]", "").toLowerCase(Locale.ROOT);
    }
}
