// Stand-in for a BungeeCord proxy: the real bungeecord-api PluginManager loads and enables the plug-ins in plugins/
// inside this minimal ProxyServer, console lines run as commands, and "end" or end of input disables the plug-ins.
// Members that nothing reaches throw UnsupportedOperationException.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class BungeeProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final CommandSender console = new Console();
    // Commands are not logged; nothing else of the proxy's configuration is reached.
    private final ProxyConfig config = (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(
            ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class}, (proxy, method, args) -> {
                // Any ProxyConfig method other than isLogCommands throws here, including Object
                // methods such as toString that the proxy handler also receives, whereas a real
                // proxy's config returns its configured values.
                if (method.getName().equals("isLogCommands")) {
                    return false;
                }
                throw new UnsupportedOperationException(method.getName());
            });

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        BungeeProxy proxy = new BungeeProxy();
        ProxyServer.setInstance(proxy);
        PluginManager plugins = proxy.getPluginManager();
        plugins.detectPlugins(proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("end")) {
            if (!line.isBlank() && !plugins.dispatchCommand(proxy.getConsole(), line.strip().replaceFirst("^/", ""))) {
                proxy.getConsole().sendMessage("Command not found");
            }
        }
        // Only each plug-in's onDisable is called here, with no further shutdown of the proxy,
        // unlike BungeeCord's own stop sequence.
        for (Plugin plugin : plugins.getPlugins()) {
            plugin.onDisable();
        }
    }

    /** The console: prints messages as plain text and holds every permission. */
    private static final class Console implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        @Override
        public void sendMessages(String... messages) {
            for (String message : messages) {
                sendMessage(message);
            }
        }

        @Override
        public void sendMessage(BaseComponent... message) {
            sendMessage(BaseComponent.toPlainText(message));
        }

        @Override
        public void sendMessage(BaseComponent message) {
            sendMessage(message.toPlainText());
        }

        @Override
        public Collection<String> getGroups() {
            return List.of();
        }

        @Override
        public void addGroups(String... groups) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeGroups(String... groups) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void setPermission(String permission, boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<String> getPermissions() {
            return List.of();
        }
    }

    @Override
    public String getName() {
        return "BungeeCord stand-in";
    }

    @Override
    public String getVersion() {
        // Fixed text rather than the proxy build's version string that BungeeCord reports.
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.of();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        // Throws instead of shutting the proxy down as BungeeCord does.
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        // Throws, unlike BungeeCord, which returns the proxy's task scheduler, so a plug-in fails
        // as soon as it schedules work.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        return 0;
    }

    @Override
    public void broadcast(String message) {
        // Throws, where BungeeCord sends the message to the console and every connected player.
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
