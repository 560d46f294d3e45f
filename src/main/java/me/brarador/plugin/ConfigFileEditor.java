package me.brarador.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Sets one key of a properties file in place. Every other line and comment stays as it was.
 */
public final class ConfigFileEditor {
    private ConfigFileEditor() {
    }

    /**
     * Replaces the value on the key's line, or appends key=value when the key is absent. The value
     * is escaped as Properties.store escapes it, so loading the file gives back exactly what was set.
     */
    public static synchronized void setProperty(Path file, String key, String value) throws IOException {
        // Properties.load(InputStream) reads ISO-8859-1, so the file is kept in that encoding.
        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.ISO_8859_1));
        String entry = entry(key, value);
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (key.equals(keyOf(lines.get(i)))) {
                lines.set(i, entry);
                found = true;
            }
        }
        if (!found) {
            lines.add(entry);
        }
        Files.write(file, lines, StandardCharsets.ISO_8859_1);
    }

    private static String entry(String key, String value) throws IOException {
        Properties single = new Properties();
        single.setProperty(key, value);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        single.store(bytes, null);
        // store writes a date comment first; the entry is the last line.
        String[] stored = bytes.toString(StandardCharsets.ISO_8859_1).split("\\R");
        return stored[stored.length - 1];
    }

    // The key that Properties reads from this line, or null for a blank or comment line.
    private static String keyOf(String line) throws IOException {
        Properties single = new Properties();
        single.load(new StringReader(line));
        return single.isEmpty() ? null : single.stringPropertyNames().iterator().next();
    }
}
