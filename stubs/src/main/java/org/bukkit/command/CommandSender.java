// Stand-in for Bukkit's CommandSender: holds permissions and prints each message it gets, its name in front.
package org.bukkit.command;

import java.io.PrintStream;
import java.util.Set;

public class CommandSender {
    private final String name;
    private final Set<String> permissions;
    private final PrintStream out;

    /** permissions null: every permission. */
    public CommandSender(String name, Set<String> permissions, PrintStream out) {
        this.name = name;
        this.permissions = permissions;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }
}
