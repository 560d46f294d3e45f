package me.brarador.plugin.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the frontend's own TLS identity: an EC key and a self-signed certificate in a PKCS12
 * keystore whose key uses the store password.
 */
final class SelfSignedCertificateGenerator {
    private static final Duration VALIDITY = Duration.ofDays(3650);

    private SelfSignedCertificateGenerator() {
    }

    static String createPkcs12(Path path, char[] password, String nodeName) throws IOException, GeneralSecurityException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keyPair = generator.generateKeyPair();

        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, nodeName).build();
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))),
                Date.from(now.plus(VALIDITY)), subject, keyPair.getPublic());
        X509Certificate certificate;
        try {
            certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException("Unable to sign the TLS certificate", e);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("frontend", keyPair.getPrivate(), password, new Certificate[]{certificate});
        try (OutputStream output = Files.newOutputStream(path)) {
            keyStore.store(output, password);
        }
        return CertificateFingerprints.sha256(certificate);
    }

    /**
     * Throws when the password does not open the keystore, or it holds no X.509 certificate.
     */
    static String fingerprintFromPkcs12(Path path, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(path)) {
            keyStore.load(input, password);
        }
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.getCertificate(alias) instanceof X509Certificate certificate) {
                return CertificateFingerprints.sha256(certificate);
            }
        }
        throw new GeneralSecurityException("No certificate in keystore " + path);
    }
}
