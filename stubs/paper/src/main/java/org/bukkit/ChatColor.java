// Stand-in for Paper's API: the colours the plug-in uses, as legacy section-sign codes.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GRAY('7'), RED('c'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
