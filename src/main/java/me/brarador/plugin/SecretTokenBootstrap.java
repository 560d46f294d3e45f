/*
 * Ensures config.properties holds a usable tunnel.authToken: it reads the file with Properties
 * and, when the token is missing, blank or still a template value, writes a fresh random one
 * through ConfigFileEditor and warns that the other server needs the same token.
 */
package me.brarador.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

final class SecretTokenBootstrap {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of().withLowerCase();

    private SecretTokenBootstrap() {
    }

    static void prepare(Path configPath, Logger logger) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(configPath)) {
            properties.load(input);
        }

        // An absent key reads as empty and so also triggers generation.
        String currentToken = properties.getProperty("tunnel.authToken", "");
        if (!needsGeneratedToken(currentToken)) {
            return;
        }

        ConfigFileEditor.setProperty(configPath, "tunnel.authToken", generateToken());
        logger.warning("Generated a new DirtSimpleP2P secret token in " + configPath
                + ". Copy this same token to the other server's DirtSimpleP2P config.");
    }

    private static String generateToken() {
        // 32 random bytes become 64 lowercase hex characters.
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return HEX.formatHex(bytes);
    }

    // A blank token or one still holding a template marker gets replaced.
    private static boolean needsGeneratedToken(String value) {
        if (value == null || value.isBlank()) {
            return true;
        }
        // Matching is case-insensitive and by substring, so CHANGE_ME_NOW or a value containing
        // Placeholder is replaced too.
        String normalized = value.toLowerCase(Locale.ROOT);
        return normalized.contains("change_me")
                || normalized.contains("replace-with")
                || normalized.contains("placeholder")
                || normalized.contains("auto_generated");
    }
}
