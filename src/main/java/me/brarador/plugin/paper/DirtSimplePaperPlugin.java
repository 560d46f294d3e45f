/*
 * Ties a Paper plugin's enable and disable to a PluginRuntime started in the backend role from the
 * data folder and the paper default properties.
 */
package me.brarador.plugin.paper;

import me.brarador.common.AgentConfig;
import me.brarador.plugin.PluginRuntime;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class DirtSimplePaperPlugin extends JavaPlugin {
    private PluginRuntime runtime;

    @Override
    public void onEnable() {
        runtime = new PluginRuntime(getLogger());
        runtime.start(getDataFolder().toPath(), "paper-default.properties", AgentConfig.Role.BACKEND);
        PluginCommand command = getCommand("dsp2p");
        // getCommand returns null when dsp2p is missing from the plugin descriptor, so
        // registration is skipped instead of failing; one handler serves as both executor and tab
        // completer.
        if (command != null) {
            DirtSimplePaperCommand commandHandler = new DirtSimplePaperCommand(runtime);
            command.setExecutor(commandHandler);
            command.setTabCompleter(commandHandler);
        }
    }

    @Override
    public void onDisable() {
        if (runtime != null) {
            runtime.stop();
            runtime = null;
        }
    }
}
