/*
 * Handles /dsp2p (alias dirtsimplep2p, permission dirtsimplep2p.command) on BungeeCord by mapping
 * the first argument to a PluginRuntime report and sending each returned line to the sender.
 */
package me.brarador.plugin.bungee;

import java.util.List;
import java.util.Locale;

import me.brarador.plugin.PluginRuntime;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

final class DirtSimpleBungeeCommand extends Command {
    private final PluginRuntime runtime;

    DirtSimpleBungeeCommand(PluginRuntime runtime) {
        super("dsp2p", "dirtsimplep2p.command", "dirtsimplep2p");
        this.runtime = runtime;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // No argument means status; the first argument is lowercased with the root locale and any
        // further arguments are ignored.
        String subcommand = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "status" -> sendBlock(sender, "DirtSimpleP2P Status", runtime.statusLines());
            case "doctor" -> sendBlock(sender, "DirtSimpleP2P Doctor", runtime.doctorLines());
            case "webwizard" -> sendBlock(sender, "DirtSimpleP2P Web Wizard", runtime.toggleWebWizardLines());
            // Unknown subcommands only print usage and touch no runtime state.
            default -> send(sender, ChatColor.RED + "Usage: /dsp2p status, /dsp2p doctor, or /dsp2p webwizard");
        }
    }

    /**
     * Sends a gold title, then each line as a gray dash followed by white text.
     */
    private static void sendBlock(CommandSender sender, String title, List<String> lines) {
        send(sender, ChatColor.GOLD + title);
        for (String line : lines) {
            send(sender, ChatColor.GRAY + "- " + ChatColor.WHITE + line);
        }
    }

    private static void send(CommandSender sender, String message) {
        // fromLegacyText turns the ChatColor codes in the string into formatted chat components.
        sender.sendMessage(TextComponent.fromLegacyText(message));
    }
}
