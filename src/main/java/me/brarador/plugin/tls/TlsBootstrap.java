/*
 * Prepares TLS settings before an agent starts and returns the config to use. If TLS is off, or
 * the node is not an auto-generating frontend, the input config comes back unchanged. A backend
 * that trusts on first use with no pin gets only a warning. An auto-generating frontend fills in a
 * missing keystore path and password in the properties file, reuses or creates a self-signed
 * PKCS#12 keystore, logs its fingerprint and reloads the config from disk.
 */
package me.brarador.plugin.tls;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.logging.Logger;

import me.brarador.common.AgentConfig;
import me.brarador.common.AgentConfigIO;
import me.brarador.plugin.ConfigFileEditor;

public final class TlsBootstrap {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of().withLowerCase();

    private TlsBootstrap() {
    }

    public static AgentConfig prepare(Path dataFolder, Path configPath, AgentConfig config, Logger logger)
            throws IOException, GeneralSecurityException {
        if (!config.tls().enabled()) {
            return config;
        }
        // A frontend without autoGenerate falls through and keeps whatever keystore settings it
        // already has.
        if (config.role() == AgentConfig.Role.FRONTEND && config.tls().autoGenerate()) {
            return prepareFrontend(dataFolder, configPath, config, logger);
        }
        if (config.role() == AgentConfig.Role.BACKEND && config.tls().trustOnFirstUse() && config.tls().pinnedCertificateSha256().isBlank()) {
            logger.warning("TLS trust-on-first-use is enabled. The first successful frontend certificate will be pinned in config.properties.");
        }
        return config;
    }

    private static AgentConfig prepareFrontend(Path dataFolder, Path configPath, AgentConfig config, Logger logger)
            throws IOException, GeneralSecurityException {
        Path keyStorePath = config.tls().keyStorePath();
        if (keyStorePath == null) {
            // The absolute path under the data folder is used now, while the relative form is what
            // goes into the file.
            keyStorePath = dataFolder.resolve("certs/frontend.p12").normalize();
            ConfigFileEditor.setProperty(configPath, "tunnel.tls.keyStore", "certs/frontend.p12");
        }

        String password = config.tls().keyStorePassword();
        if (password == null || password.isBlank()) {
            // 32 random bytes become a 64-character lowercase hex password. It is stored in the
            // config file so later starts can open the same keystore.
            password = randomHex(32);
            ConfigFileEditor.setProperty(configPath, "tunnel.tls.keyStorePassword", password);
        }

        String fingerprint;
        // An existing keystore is kept and only its fingerprint read, so the certificate, and any
        // pins backends made of it, survive restarts.
        if (Files.exists(keyStorePath)) {
            fingerprint = SelfSignedCertificateGenerator.fingerprintFromPkcs12(keyStorePath,
                    password.toCharArray());
            logger.info("Using existing DirtSimpleP2P TLS certificate: " + fingerprint);
        } else {
            fingerprint = SelfSignedCertificateGenerator.createPkcs12(keyStorePath, password.toCharArray(),
                    config.nodeName());
            logger.info("Generated DirtSimpleP2P TLS certificate: " + fingerprint);
        }

        logger.info("Backend nodes should pin this TLS fingerprint automatically on first connect, or manually set tunnel.tls.pinnedCertificateSha256.");
        // Reload so the returned config reflects the properties written above.
        return AgentConfigIO.load(configPath);
    }

    /**
     * Hex-encodes the given number of bytes from a shared SecureRandom, so the result has twice
     * that many characters.
     */
    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        SECURE_RANDOM.nextBytes(data);
        return HEX.formatHex(data);
    }
}
