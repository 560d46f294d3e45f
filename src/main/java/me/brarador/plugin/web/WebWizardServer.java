package me.brarador.plugin.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import me.brarador.plugin.ConfigFileEditor;

/**
 * A page on 127.0.0.1 that edits config.properties. Every request past the login form must carry
 * the login key, which is only ever printed in the server console. Saving writes the changed values
 * and hands the reload callback's message back to the page.
 */
public final class WebWizardServer {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final String LOGIN_FIELD = "loginKey";
    private static final String SAVE_FIELD = "save";

    private final HttpServer server;
    private final Path configPath;
    private final Supplier<String> reloadCallback;
    private final byte[] loginKey;
    private volatile boolean running = true;

    private WebWizardServer(HttpServer server, Path configPath, Supplier<String> reloadCallback, String loginKey) {
        this.server = server;
        this.configPath = configPath;
        this.reloadCallback = reloadCallback;
        this.loginKey = loginKey.getBytes(StandardCharsets.UTF_8);
    }

    public static WebWizardServer start(Path configPath, Logger logger, Supplier<String> reloadCallback) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] key = new byte[16];
        SECURE_RANDOM.nextBytes(key);
        String loginKey = HexFormat.of().formatHex(key);
        WebWizardServer wizard = new WebWizardServer(server, configPath, reloadCallback, loginKey);
        server.createContext("/", wizard::handle);
        server.start();
        logger.info("DirtSimpleP2P Web Wizard running at " + wizard.uri() + " with login key " + loginKey);
        return wizard;
    }

    public boolean isRunning() {
        return running;
    }

    public URI uri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void close() {
        if (running) {
            running = false;
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> form = "POST".equals(exchange.getRequestMethod())
                    ? parseForm(exchange.getRequestBody()) : Map.of();
            String key = form.get(LOGIN_FIELD);
            if (key == null) {
                respond(exchange, 200, loginForm(""));
            } else if (!MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8), loginKey)) {
                respond(exchange, 403, loginForm("Wrong login key."));
            } else {
                String message = form.containsKey(SAVE_FIELD) ? save(form) : "";
                respond(exchange, 200, settingsForm(key, message));
            }
        }
    }

    /**
     * Writes each setting whose submitted value differs from the file, then reloads.
     */
    private String save(Map<String, String> form) throws IOException {
        Properties current = readSettings();
        for (String name : current.stringPropertyNames()) {
            String submitted = form.get(name);
            if (submitted != null && !submitted.equals(current.getProperty(name))) {
                ConfigFileEditor.setProperty(configPath, name, submitted);
            }
        }
        return reloadCallback.get();
    }

    private Properties readSettings() throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(configPath)) {
            properties.load(input);
        }
        return properties;
    }

    private static String loginForm(String message) {
        return page(message, "<label>Login key (printed in the server console) <input type=\"password\" name=\""
                + LOGIN_FIELD + "\"></label> <button>Log in</button>");
    }

    private String settingsForm(String key, String message) throws IOException {
        Properties settings = readSettings();
        StringBuilder fields = new StringBuilder("<input type=\"hidden\" name=\"" + LOGIN_FIELD + "\" value=\""
                + escape(key) + "\"><table>");
        for (String name : new TreeSet<>(settings.stringPropertyNames())) {
            fields.append("<tr><td><label for=\"").append(escape(name)).append("\">").append(escape(name))
                    .append("</label></td><td><input size=\"70\" id=\"").append(escape(name)).append("\" name=\"")
                    .append(escape(name)).append("\" value=\"").append(escape(settings.getProperty(name)))
                    .append("\"></td></tr>");
        }
        return page(message, fields + "</table><button name=\"" + SAVE_FIELD + "\" value=\"1\">Save and reload</button>");
    }

    private static String page(String message, String formBody) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>DirtSimpleP2P Web Wizard</title></head>"
                + "<body><h1>DirtSimpleP2P Web Wizard</h1><p>" + escape(message) + "</p>"
                + "<form method=\"post\" action=\"/\">" + formBody + "</form></body></html>";
    }

    private static void respond(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String encoded = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            if (!parts[0].isEmpty()) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
