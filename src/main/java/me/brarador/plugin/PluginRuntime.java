/*
 * Runs one tunnel agent for a proxy plugin entrypoint from the config.properties file in the data
 * folder, and answers the status, doctor and web wizard commands. start prepares the file (default
 * copy, secret token, TLS), loads and validates it, checks the role, then builds and starts a
 * FrontendAgent or BackendAgent. reloadFromConfig repeats that path and swaps the agent. The
 * agent, wizard, loaded config and last startup error are shared fields that the command methods
 * read. Reload and the wizard do nothing until start has stored the paths and role they rely on.
 */
package me.brarador.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.brarador.common.AgentConfig;
import me.brarador.common.AgentConfigIO;
import me.brarador.plugin.tls.TlsBootstrap;
import me.brarador.plugin.tunnel.BackendAgent;
import me.brarador.plugin.tunnel.FrontendAgent;
import me.brarador.plugin.tunnel.ManagedAgent;
import me.brarador.plugin.tunnel.TunnelStatus;
import me.brarador.plugin.web.WebWizardServer;

public final class PluginRuntime {
    private final Logger logger;
    private ManagedAgent agent;
    private WebWizardServer webWizard;
    private Path configPath;
    private Path dataFolder;
    private String defaultConfigResource;
    private AgentConfig.Role requiredRole;
    /**
     * Last config that loaded successfully; status() uses it to describe a stopped agent, and
     * saving a learned TLS pin re-reads it.
     */
    private AgentConfig config;
    /**
     * Empty means no failure; otherwise it holds the message (or exception class name) of the last
     * failed start or reload, and the next success clears it.
     */
    private String lastStartupError = "";

    public PluginRuntime(Logger logger) {
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Returns true only when the agent started; on any exception it records the error, logs it,
     * releases whatever was created through stop() and returns false instead of throwing.
     */
    public boolean start(Path dataFolder, String defaultConfigResource, AgentConfig.Role requiredRole) {
        // Stored first so a later reloadFromConfig can repeat the same preparation with the same
        // folder, resource and role.
        this.dataFolder = dataFolder;
        this.defaultConfigResource = defaultConfigResource;
        this.requiredRole = requiredRole;

        try {
            Files.createDirectories(dataFolder);
            configPath = dataFolder.resolve("config.properties");
            // The file must exist before the token step reads it, and the token is written before
            // loading so the loaded config already holds the generated token.
            ensureConfigExists(configPath, defaultConfigResource);
            SecretTokenBootstrap.prepare(configPath, logger);

            config = AgentConfigIO.load(configPath);
            // The config returned by the TLS step replaces the loaded one, so validation sees its
            // result.
            config = TlsBootstrap.prepare(dataFolder, configPath, config, logger);
            config.validateOrThrow();
            // A config for the wrong role is refused, e.g. role=backend under the Bungee
            // entrypoint fails with a message naming both roles.
            if (config.role() != requiredRole) {
                throw new IllegalArgumentException("This plugin entrypoint requires role="
                        + requiredRole.name().toLowerCase()
                        + " but config.properties has role=" + config.role().name().toLowerCase());
            }

            agent = createAgent(config);
            agent.start();
            lastStartupError = "";

            logger.info("DirtSimpleP2P started role=" + config.role().name().toLowerCase()
                    + " node=" + config.nodeName());
            return true;
        } catch (Exception e) {
            // A null message falls back to the exception's simple class name, e.g. a bare
            // NullPointerException is shown as NullPointerException.
            lastStartupError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            logger.log(Level.SEVERE, "DirtSimpleP2P did not start. Fix plugins/DirtSimpleP2P/config.properties and restart.", e);
            stop();
            return false;
        }
    }

    public void stop() {
        if (webWizard != null) {
            webWizard.close();
            webWizard = null;
        }
        if (agent != null) {
            agent.close();
            agent = null;
        }
    }

    /**
     * Reads values from status(), so it works with no agent; the startup error line appears only
     * after a failed start or reload.
     */
    public List<String> statusLines() {
        TunnelStatus status = status();
        List<String> lines = new ArrayList<>();
        lines.add("Role: " + lower(status.role()));
        lines.add("Node: " + status.nodeName());
        lines.add("Agent: " + (status.running() ? "running" : "stopped"));
        lines.add("Tunnel: " + (status.tunnelConnected() ? "connected" : "not connected"));
        lines.add("Connected tunnels: " + status.connectedTunnels());
        lines.add("Active streams: " + status.activeStreams());
        lines.add("TLS: " + (status.tlsEnabled() ? "enabled" : "disabled"));
        lines.add("Web wizard: " + webWizardStatus());
        lines.add("Last event: " + status.lastEvent());
        if (!lastStartupError.isBlank()) {
            lines.add("Startup error: " + lastStartupError);
        }
        return lines;
    }

    /**
     * Re-reads and validates config.properties from disk instead of using the loaded config, so it
     * reports edits not yet reloaded, without running the token or TLS preparation. A load or
     * validation failure becomes a single Config problem line, and the status lines follow.
     */
    public List<String> doctorLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Checking DirtSimpleP2P...");

        if (configPath == null) {
            lines.add("Config: not loaded yet");
            return lines;
        }

        lines.add("Config file: " + configPath);
        try {
            AgentConfig loaded = AgentConfigIO.load(configPath);
            loaded.validateOrThrow();
            lines.add("Config: valid");
            lines.add("Role: " + lower(loaded.role()));
            lines.add("TLS: " + (loaded.tls().enabled() ? "enabled" : "disabled"));
            lines.add("Routes: " + loaded.routes().size());
            if (loaded.role() == AgentConfig.Role.BACKEND) {
                lines.add("Frontend endpoints: " + loaded.frontends().size());
            }
            // Only the first matching TLS note is printed: disabled TLS wins, then a frontend with
            // a keystore path, then a backend without a pin, then a backend with one.
            if (!loaded.tls().enabled()) {
                lines.add("Security: TLS is disabled. This is okay for local testing, not ideal for paid production use.");
            } else if (loaded.role() == AgentConfig.Role.FRONTEND && loaded.tls().keyStorePath() != null) {
                lines.add("TLS keystore: " + loaded.tls().keyStorePath());
            } else if (loaded.role() == AgentConfig.Role.BACKEND && loaded.tls().pinnedCertificateSha256().isBlank()) {
                lines.add("TLS pin: not pinned yet. It will be saved after the first successful TLS connection.");
            } else if (loaded.role() == AgentConfig.Role.BACKEND) {
                lines.add("TLS pin: configured");
            }
        } catch (Exception e) {
            lines.add("Config problem: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }

        lines.addAll(statusLines());
        return lines;
    }

    /**
     * A running wizard is closed; otherwise a new one is started for the current config file.
     */
    public synchronized List<String> toggleWebWizardLines() {
        List<String> lines = new ArrayList<>();
        if (configPath == null) {
            lines.add("Web wizard: unavailable because config.properties is not loaded");
            return lines;
        }

        if (webWizard != null && webWizard.isRunning()) {
            webWizard.close();
            webWizard = null;
            lines.add("Web wizard: stopped");
            return lines;
        }

        try {
            // Passes reloadFromConfig as the wizard's reload callback; both methods are
            // synchronized on this runtime, so a reload cannot interleave with a toggle.
            webWizard = WebWizardServer.start(configPath, logger, this::reloadFromConfig);
            lines.add("Web wizard: running");
            lines.add("URL: " + webWizard.uri());
            lines.add("Login key: printed in the server console");
            lines.add("Run /dsp2p webwizard again to stop it");
        } catch (Exception e) {
            lines.add("Web wizard failed to start: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            logger.log(Level.WARNING, "Unable to start DirtSimpleP2P Web Wizard", e);
        }
        return lines;
    }

    /**
     * Repeats start's preparation and role check, then replaces the running agent and returns a
     * message for the caller instead of throwing.
     */
    public synchronized String reloadFromConfig() {
        if (dataFolder == null || configPath == null || defaultConfigResource == null || requiredRole == null) {
            return "Reload is unavailable because DirtSimpleP2P has not finished initializing.";
        }

        try {
            ensureConfigExists(configPath, defaultConfigResource);
            SecretTokenBootstrap.prepare(configPath, logger);

            AgentConfig loaded = AgentConfigIO.load(configPath);
            loaded = TlsBootstrap.prepare(dataFolder, configPath, loaded, logger);
            loaded.validateOrThrow();
            if (loaded.role() != requiredRole) {
                throw new IllegalArgumentException("This plugin entrypoint requires role="
                        + requiredRole.name().toLowerCase()
                        + " but config.properties has role=" + loaded.role().name().toLowerCase());
            }

            // The old agent is closed before the replacement is built, and agent stays null until
            // the replacement starts, so a failed restart leaves no agent and status() reports
            // stopped from the previous config.
            ManagedAgent previous = agent;
            agent = null;
            if (previous != null) {
                previous.close();
            }

            ManagedAgent replacement = createAgent(loaded);
            try {
                replacement.start();
            } catch (Exception e) {
                // Whatever the replacement bound or started before it failed is released.
                replacement.close();
                throw e;
            }
            // The config and error fields change only after the new agent is running.
            agent = replacement;
            config = loaded;
            lastStartupError = "";

            String message = "Reloaded DirtSimpleP2P config and restarted the tunnel agent.";
            logger.info(message);
            return message;
        } catch (Exception e) {
            lastStartupError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            logger.log(Level.SEVERE, "DirtSimpleP2P reload failed. Fix config.properties and reload again.", e);
            return "Reload failed: " + lastStartupError;
        }
    }

    /**
     * Prefers the live agent's status; without one it builds a stopped status from the last loaded
     * config, labelled startup failed when an error is recorded.
     */
    public TunnelStatus status() {
        if (agent != null) {
            return agent.status();
        }
        if (config != null) {
            return TunnelStatus.stopped(config.role(), config.nodeName(), config.tls().enabled(),
                    lastStartupError.isBlank() ? "not running" : "startup failed");
        }
        // With no config ever loaded the status reports role backend, node unknown and TLS
        // disabled.
        return TunnelStatus.stopped(AgentConfig.Role.BACKEND, "unknown", false,
                lastStartupError.isBlank() ? "not running" : "startup failed");
    }

    private ManagedAgent createAgent(AgentConfig config) {
        if (config.role() == AgentConfig.Role.FRONTEND) {
            return new FrontendAgent(config);
        }
        // Only the backend gets a callback, through which it reports a TLS certificate fingerprint
        // learned for a frontend endpoint.
        return new BackendAgent(config, this::saveLearnedTlsFingerprint);
    }

    /**
     * Writes the pin under the endpoint's key, e.g. endpoint main gives
     * frontend.main.tls.pinnedCertificateSha256; a null path or blank fingerprint is ignored, and
     * write errors are logged, not thrown.
     */
    private void saveLearnedTlsFingerprint(String endpointName, String fingerprint) {
        if (configPath == null || fingerprint == null || fingerprint.isBlank()) {
            return;
        }
        try {
            ConfigFileEditor.setProperty(configPath,
                    "frontend." + endpointName + ".tls.pinnedCertificateSha256", fingerprint);
            // With exactly one frontend endpoint the tunnel-wide pin key is written as well.
            if (config != null && config.frontends().size() == 1) {
                ConfigFileEditor.setProperty(configPath, "tunnel.tls.pinnedCertificateSha256", fingerprint);
            }
            // Only the config field is refreshed here; the agent is not recreated.
            config = AgentConfigIO.load(configPath);
            logger.info("Saved frontend TLS certificate pin for " + endpointName + " to " + configPath);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to save frontend TLS certificate pin", e);
        }
    }

    /**
     * Copies the bundled resource from the class loader only when the file is absent, so an
     * existing config is never overwritten; a missing resource is an IOException that fails start
     * or reload.
     */
    private void ensureConfigExists(Path configPath, String resourceName) throws IOException {
        if (Files.exists(configPath)) {
            return;
        }

        try (InputStream input = PluginRuntime.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (input == null) {
                throw new IOException("Missing bundled config resource: " + resourceName);
            }
            Files.copy(input, configPath);
        }

        logger.warning("Created default DirtSimpleP2P config at " + configPath
                + ". Edit the secret token and network settings, then restart the server.");
    }

    private static String lower(AgentConfig.Role role) {
        return role.name().toLowerCase(Locale.ROOT);
    }

    private String webWizardStatus() {
        if (webWizard != null && webWizard.isRunning()) {
            return "running at " + webWizard.uri();
        }
        return "stopped";
    }
}
