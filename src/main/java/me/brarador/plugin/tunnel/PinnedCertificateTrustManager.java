/*
 * Decides whether a server certificate is trusted by comparing the SHA-256 fingerprint of the leaf
 * certificate with a configured pin. With no pin and trust-on-first-use allowed, it accepts the
 * first fingerprint it sees and requires that same one afterwards. checkClientTrusted rejects
 * every chain, so only server certificates can pass. The learned fingerprint is held only in this
 * object.
 */
package me.brarador.plugin.tunnel;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import me.brarador.plugin.tls.CertificateFingerprints;

final class PinnedCertificateTrustManager implements X509TrustManager {
    private final String expectedFingerprint;
    private final boolean trustOnFirstUse;
    private volatile String learnedFingerprint;

    PinnedCertificateTrustManager(String expectedFingerprint, boolean trustOnFirstUse) {
        // Normalized once here so comparisons use the normalized form on both sides; a blank value
        // means no pin.
        this.expectedFingerprint = CertificateFingerprints.normalize(expectedFingerprint);
        this.trustOnFirstUse = trustOnFirstUse;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificate authentication is not enabled");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Server did not provide a TLS certificate");
        }
        // Only chain[0] is examined: first its validity period, then its fingerprint.
        chain[0].checkValidity();
        String actualPretty = CertificateFingerprints.sha256(chain[0]);
        // The pretty form is kept for messages and storage, the normalized form for comparison.
        String actual = CertificateFingerprints.normalize(actualPretty);
        if (!expectedFingerprint.isBlank()) {
            if (!expectedFingerprint.equals(actual)) {
                throw new CertificateException("Frontend TLS certificate fingerprint mismatch. Expected "
                        + expectedFingerprint + " but got " + actualPretty);
            }
            return;
        }
        if (!trustOnFirstUse) {
            throw new CertificateException("No pinned frontend TLS certificate fingerprint is configured");
        }
        // Trust on first use: remember the first presented fingerprint and require it afterwards.
        synchronized (this) {
            // The lock makes two concurrent first handshakes store one fingerprint; the second
            // must then match it.
            String learned = learnedFingerprint;
            if (learned == null) {
                // Stores the pretty form, which later checks normalize before comparing.
                learnedFingerprint = actualPretty;
                return;
            }
            if (!CertificateFingerprints.normalize(learned).equals(actual)) {
                throw new CertificateException("Frontend TLS certificate fingerprint changed. Expected "
                        + learned + " but got " + actualPretty);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array offers no issuer hints.
        return new X509Certificate[0];
    }

    /**
     * Null until a first trust-on-first-use check succeeds; not set at all while a pin is
     * configured.
     */
    String learnedFingerprint() {
        return learnedFingerprint;
    }
}
