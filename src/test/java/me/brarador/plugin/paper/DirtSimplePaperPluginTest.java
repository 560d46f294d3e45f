/*
 * Enables the Paper plugin against a temporary data folder with a recording logger and a single
 * dsp2p command. Each test drives the plugin by running that command as the console and by posting
 * forms to the web wizard it starts. Console replies collect in said and logger output in log. run
 * clears said on each call, so each result holds only that command's replies. The plugin is
 * enabled before every test and disabled after it.
 */
package me.brarador.plugin.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import me.brarador.plugin.ConfigFileEditor;
import me.brarador.plugin.TestSupport;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in enabled as the Paper stand-in enables it, driven through its dsp2p command.
 */
class DirtSimplePaperPluginTest {
    @TempDir
    Path dataFolder;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> said = new ArrayList<>();
    /**
     * A lambda sender: every message sent to it is appended to said.
     */
    private final CommandSender console = said::add;
    private final PluginCommand command = new PluginCommand();
    private final DirtSimplePaperPlugin plugin = new DirtSimplePaperPlugin();

    @BeforeEach
    void enable() {
        // init supplies the logger, the data folder and the command map before onEnable runs.
        plugin.init(TestSupport.recordingLogger(log), dataFolder.toFile(), Map.of("dsp2p", command));
        plugin.onEnable();
    }

    @AfterEach
    void disable() {
        plugin.onDisable();
    }

    private List<String> run(String... args) {
        said.clear();
        command.execute(console, "dsp2p", args);
        // Returns a copy, so the next run clearing said does not change an earlier result.
        return List.copyOf(said);
    }

    private Path configFile() {
        return dataFolder.resolve("config.properties");
    }

    @Test
    void firstStartWritesDefaultConfigWithFreshTokenAndStartsAgent() throws IOException {
        Properties config = new Properties();
        try (InputStream input = Files.newInputStream(configFile())) {
            config.load(input);
        }
        assertEquals("backend", config.getProperty("role"));
        // First start writes a fresh token of 64 lowercase hex characters.
        assertTrue(config.getProperty("tunnel.authToken").matches("[0-9a-f]{64}"));

        // Running the command with no arguments shows the status. The expected lines include the
        // section-sign formatting codes and are matched literally.
        List<String> status = run();
        assertEquals("\u00a76DirtSimpleP2P Status", status.get(0));
        assertTrue(status.containsAll(List.of("\u00a77- \u00a7fRole: backend", "\u00a77- \u00a7fAgent: running")), status::toString);
    }

    @Test
    void subcommandsAnswerInAnyCaseAndCompleteTheFirstArgument() throws IOException {
        // DOCTOR in capitals selects the same subcommand as doctor.
        assertTrue(run("DOCTOR").contains("\u00a77- \u00a7fConfig: valid"));
        // doctor re-reads the file, so after this edit it reports the validation message that
        // names the key.
        ConfigFileEditor.setProperty(configFile(), "tunnel.connectPort", "many");
        assertTrue(run("doctor").contains(
                "\u00a77- \u00a7fConfig problem: tunnel.connectPort must be a whole number but is 'many'"));
        assertEquals(List.of("\u00a7cUsage: /dsp2p status, /dsp2p doctor, or /dsp2p webwizard"), run("nonsense"));

        // Completion filters the first argument by prefix regardless of case and lists all three
        // subcommands in order for an empty prefix. It offers nothing for later arguments.
        assertEquals(List.of("doctor"), command.tabComplete(console, "dsp2p", new String[]{"D"}));
        assertEquals(List.of("status", "doctor", "webwizard"), command.tabComplete(console, "dsp2p", new String[]{""}));
        assertEquals(List.of(), command.tabComplete(console, "dsp2p", new String[]{"status", ""}));
    }

    // Starts the wizard and returns its address and login key, as the command and the console show them.
    private String[] openWizard() {
        String url = run("webwizard").stream().filter(line -> line.contains("URL: ")).findFirst().orElseThrow();
        // The URL comes from the command's reply and the login key from the log output; each is
        // cut off after its label.
        String key = log.stream().filter(line -> line.contains("login key ")).findFirst().orElseThrow();
        return new String[]{url.replaceFirst(".*URL: ", ""), key.replaceFirst(".*login key ", "")};
    }

    private static HttpResponse<String> post(String url, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void webWizardNeedsTheKeyEditsTheFileAndReloads() throws Exception {
        String[] wizard = openWizard();
        String before = Files.readString(configFile());

        // A wrong key gets 403 and leaves the file exactly as it was.
        assertEquals(403, post(wizard[0], "loginKey=wrong&nodeName=evil&save=1").statusCode());
        assertEquals(before, Files.readString(configFile()));

        String saved = post(wizard[0], "loginKey=" + wizard[1] + "&nodeName=renamed&save=1").body();
        assertTrue(saved.contains("Reloaded DirtSimpleP2P config and restarted the tunnel agent."));
        assertTrue(Files.readAllLines(configFile()).contains("nodeName=renamed"));
        assertTrue(run("status").contains("\u00a77- \u00a7fNode: renamed"));

        // Port 0 is out of range, so the reload fails. Status afterwards still shows the agent
        // running with the name from the last good reload.
        String failed = post(wizard[0], "loginKey=" + wizard[1] + "&tunnel.connectPort=0&save=1").body();
        assertTrue(failed.contains("Reload failed: tunnel.connectPort must be a port from 1 to 65535"));
        assertTrue(run("status").containsAll(List.of("\u00a77- \u00a7fAgent: running", "\u00a77- \u00a7fNode: renamed")));

        // Running webwizard while it is open stops it. The listener is then gone, so a POST cannot
        // connect.
        assertTrue(run("webwizard").contains("\u00a77- \u00a7fWeb wizard: stopped"));
        assertThrows(ConnectException.class, () -> post(wizard[0], "loginKey=" + wizard[1]));
    }

    @Test
    void webWizardShowsValuesEscaped() throws Exception {
        ConfigFileEditor.setProperty(configFile(), "nodeName", "<b>\"x\"</b>");
        String[] wizard = openWizard();
        String page = post(wizard[0], "loginKey=" + wizard[1]).body();
        // The stored name appears in the value attribute with <, > and the double quote turned
        // into entities.
        assertTrue(page.contains("value=\"&lt;b&gt;&quot;x&quot;&lt;/b&gt;\""), page);
    }
}
