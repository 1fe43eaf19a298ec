// Stand-in for the Paper API (stubs/): a command, handed to executors and tab completers.
package org.bukkit.command;

public abstract class Command {
}
