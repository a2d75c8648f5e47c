// Stand-in for Bukkit's Player: a sender holding the permissions the stand-in server grants it.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Set;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    public Player(String name, Set<String> permissions, PrintStream out) {
        super(name, permissions, out);
    }
}
