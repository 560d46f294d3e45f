/*
 * Tests the config file editor and the loading and validation of agent configs. Each config is
 * written as config.properties into a JUnit temporary folder, with extra lines appended after a
 * minimal backend or frontend set, so a test changes only the keys it names. Refusals are read
 * back as the message of the IllegalArgumentException thrown by validateOrThrow.
 */
package me.brarador.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import me.brarador.common.AgentConfig;
import me.brarador.common.AgentConfigIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFilesTest {
    /**
     * These are the smallest sets that pass validation in each role. The last BACKEND entry is its
     * only route key, and the final refusal check drops it.
     */
    private static final List<String> BACKEND = List.of("role=backend", "nodeName=b", "tunnel.authToken=t",
            "tunnel.connectHost=127.0.0.1", "tunnel.connectPort=25590", "route.game.backendTargetPort=25565");
    private static final List<String> FRONTEND = List.of("role=frontend", "nodeName=f", "tunnel.authToken=t",
            "tunnel.listenPort=25590", "route.game.frontendBindPort=25566");

    @TempDir
    Path folder;

    /**
     * Extra lines go after the base ones, so a repeated key takes its later value, as the empty
     * tunnel.connectHost in the last test relies on.
     */
    private AgentConfig load(List<String> base, String... extra) throws Exception {
        List<String> lines = new ArrayList<>(base);
        lines.addAll(List.of(extra));
        return AgentConfigIO.load(TestSupport.writeConfig(folder, lines));
    }

    private String refusal(List<String> base, String... extra) {
        return assertThrows(IllegalArgumentException.class, () -> load(base, extra).validateOrThrow()).getMessage();
    }

    @Test
    void setPropertyReplacesInPlaceKeepsOtherLinesAndAppends() throws Exception {
        Path file = TestSupport.writeConfig(folder, List.of("# keep me", "a = 1", "", "b=2"));
        // The value has a leading space, backslashes, '#', '=', a non-ASCII letter and a trailing
        // newline. All of them must survive a Properties.load round trip, so the editor has to
        // escape them.
        String value = " C:\\certs\\x.p12 #1 = \u00e9\n";
        ConfigFileEditor.setProperty(file, "a", value);
        ConfigFileEditor.setProperty(file, "c", "3");

        List<String> lines = Files.readAllLines(file);
        // The lines at indexes 0, 2 and 3 are unchanged and c=3 is at index 4. So a was rewritten
        // at index 1 on a single line, despite the newline in its value, and c was appended after
        // b.
        assertEquals(List.of("# keep me", "", "b=2", "c=3"), List.of(lines.get(0), lines.get(2), lines.get(3), lines.get(4)));
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        assertEquals(value, properties.getProperty("a"));
    }

    @Test
    void loadResolvesStoresAgainstTheFileAndKeepsTheDefaultFrontendPin() throws Exception {
        AgentConfig config = load(BACKEND, "tunnel.tls.keyStore=certs/frontend.p12",
                "frontend.default.tls.pinnedCertificateSha256=AB:CD");
        // A relative keyStore path is resolved against the config file's folder, not the working
        // directory.
        assertEquals(folder.resolve("certs/frontend.p12").toAbsolutePath(), config.tls().keyStorePath());
        // With no frontend.<name>.connectHost set, tunnel.connectHost and tunnel.connectPort form
        // an endpoint named default, and that endpoint takes the frontend.default pin.
        assertEquals(List.of(new AgentConfig.FrontendEndpointConfig("default", "127.0.0.1", 25590, "AB:CD")),
                config.frontends());

        AgentConfig named = load(BACKEND, "frontend.eu.connectHost=10.0.0.1", "frontend.eu.connectPort=1");
        // Once a named frontend is given, the tunnel.connectHost from BACKEND no longer adds a
        // default endpoint.
        assertEquals(List.of("eu"), named.frontends().stream().map(AgentConfig.FrontendEndpointConfig::name).toList());
        // Asking for a route that is not configured raises a protocol error, not an argument
        // error.
        assertThrows(me.brarador.common.ProtocolException.class, () -> named.requireRoute("other"));
    }

    @Test
    void mistakesAreRefusedNamingTheKey() {
        assertEquals("tunnel.listenPort must be a whole number but is 'abc'", refusal(FRONTEND, "tunnel.listenPort=abc"));
        assertEquals("role must be frontend or backend but is 'proxy'", refusal(FRONTEND, "role=proxy"));
        assertEquals("tunnel.authToken must not be blank", refusal(FRONTEND, "tunnel.authToken="));
        assertEquals("route.game.frontendBindPort must be a port from 1 to 65535 but is 70000",
                refusal(FRONTEND, "route.game.frontendBindPort=70000"));
        assertEquals("tunnel.tls.keyStore must be set when tunnel.tls.enabled=true, or set tunnel.tls.autoGenerate=true",
                refusal(FRONTEND, "tunnel.tls.enabled=true"));
        assertEquals("A backend needs tunnel.connectHost or frontend.<name>.connectHost",
                refusal(BACKEND, "tunnel.connectHost="));
        // Dropping the route line leaves no route key of any kind.
        assertEquals("No route configured: add route.<name>.* keys", refusal(BACKEND.subList(0, 5)));
    }
}
