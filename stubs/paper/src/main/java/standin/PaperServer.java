// Stand-in for a Paper server: loads the plug-in jars in plugins/ as Paper would, enables them, runs console lines as
// commands (a line ending in a tab prints its completions instead), and disables them on "stop" or end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PaperServer {
    private PaperServer() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File pluginsFolder = new File("plugins");
        Map<String, PluginCommand> commandsByLabel = new HashMap<>();
        List<JavaPlugin> plugins = new ArrayList<>();
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        // Jars load in the order listFiles returns them, with no sorting by plugin.yml depend or
        // softdepend entries as Paper performs.
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, PaperServer.class.getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                continue;
            }
            Map<String, Object> yml;
            try (InputStream input = descriptor.openStream()) {
                yml = new Yaml().load(input);
            }
            String name = (String) yml.get("name");
            Map<String, PluginCommand> commands = new HashMap<>();
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
            declared.forEach((commandName, options) -> {
                PluginCommand command = new PluginCommand();
                commands.put(commandName, command);
                commandsByLabel.put(commandName.toLowerCase(Locale.ROOT), command);
                for (Object alias : (List<?>) (options == null ? List.of() : options.getOrDefault("aliases", List.of()))) {
                    commandsByLabel.put(alias.toString().toLowerCase(Locale.ROOT), command);
                }
            });
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(Logger.getLogger(name), new File(pluginsFolder, name), commands);
            plugin.getLogger().info("Enabling " + name);
            plugin.onEnable();
            plugins.add(plugin);
        }

        CommandSender console = message -> System.out.println(message.replaceAll("\u00a7.", ""));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("stop")) {
            boolean complete = line.endsWith("\t");
            String[] words = (complete ? line.stripLeading().replace("\t", "") : line.strip()).replaceFirst("^/", "").split(" ", -1);
            if (words[0].isEmpty()) {
                continue;
            }
            PluginCommand command = commandsByLabel.get(words[0].toLowerCase(Locale.ROOT));
            String[] commandArgs = Arrays.copyOfRange(words, 1, words.length);
            if (command == null) {
                System.out.println("Unknown command: " + words[0]);
            } else if (complete) {
                System.out.println(String.join(" ", command.tabComplete(console, words[0], commandArgs)));
            } else {
                // The result is dropped and no permission is tested, whereas Bukkit checks the
                // command's permission first and sends its usage message when the executor returns
                // false.
                command.execute(console, words[0], commandArgs);
            }
        }
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Disabling");
            plugin.onDisable();
        }
    }
}
