// Stand-in for Paper's API: the command that a sender ran.
package org.bukkit.command;

public abstract class Command {
}
