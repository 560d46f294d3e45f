/*
 * Starts a PluginRuntime that requires a frontend config, seeded from bungee-default.properties,
 * when the proxy enables the plugin, and stops it on disable.
 */
package me.brarador.plugin.bungee;

import me.brarador.common.AgentConfig;
import me.brarador.plugin.PluginRuntime;

import net.md_5.bungee.api.plugin.Plugin;

public final class DirtSimpleBungeePlugin extends Plugin {
    private PluginRuntime runtime;

    @Override
    public void onEnable() {
        runtime = new PluginRuntime(getLogger());
        // The start result is ignored and the command is registered even after a failed start, so
        // status and doctor can still show the error.
        runtime.start(getDataFolder().toPath(), "bungee-default.properties", AgentConfig.Role.FRONTEND);
        getProxy().getPluginManager().registerCommand(this, new DirtSimpleBungeeCommand(runtime));
    }

    @Override
    public void onDisable() {
        if (runtime != null) {
            runtime.stop();
            runtime = null;
        }
    }
}
