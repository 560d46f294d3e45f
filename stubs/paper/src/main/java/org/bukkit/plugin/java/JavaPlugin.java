// Stand-in for Paper's API: the base class of a plug-in, given its logger, data folder and commands by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
    private Logger logger;
    private File dataFolder;
    private Map<String, PluginCommand> commands = Map.of();

    /** Called by the stand-in server before onEnable. */
    public final void init(Logger logger, File dataFolder, Map<String, PluginCommand> commands) {
        this.logger = logger;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** Null when plugin.yml does not declare the command. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
