// Stand-in for Bukkit's ConsoleCommandSender: the console, holding every permission.
package org.bukkit.command;

import java.io.PrintStream;

public class ConsoleCommandSender extends CommandSender {
    public ConsoleCommandSender(PrintStream out) {
        super("CONSOLE", null, out);
    }
}
