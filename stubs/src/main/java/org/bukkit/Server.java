// Stand-in for a Minecraft server with the ProtocolLib plug-in: loads the plug-in that plugin.yml names and runs console lines.
package org.bukkit;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console;
    private final Map<String, Player> players = new HashMap<>();
    private final PluginDescriptionFile description;
    private final JavaPlugin plugin;

    /** Starts in the folder: registers ProtocolLib, then creates and enables the plug-in. Messages go to out. */
    public Server(File folder, PrintStream out) throws ReflectiveOperationException {
        this.folder = folder;
        this.out = out;
        console = new ConsoleCommandSender(out);
        // Each new server replaces the static one; Bukkit's setServer refuses a second server.
        Bukkit.server = this;
        pluginManager.addPlugin("ProtocolLib", new ProtocolManager());
        description = new PluginDescriptionFile(Server.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description);
        pluginManager.addPlugin(description.getName(), plugin);
        plugin.onEnable();
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Server server = new Server(new File("."), System.out);
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            try {
                server.runLine(in.nextLine());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** join NAME [PERMISSION...], chat NAME TEXT, tab NAME TEXT, or else a command typed at the console. */
    public void runLine(String line) {
        String[] words = line.split(" ", 3);
        if (words[0].equals("join") && words.length > 1) {
            String[] permissions = line.split(" ");
            players.put(words[1], new Player(words[1], new HashSet<>(Arrays.asList(permissions).subList(2, permissions.length)), out));
        } else if (words[0].equals("chat") && words.length == 3) {
            if (!words[2].startsWith("/")) {
                out.println("<" + words[1] + "> " + words[2]);
                return;
            }
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(players.get(words[1]), words[2]);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatchCommand(players.get(words[1]), words[2].substring(1));
            }
        } else if (words[0].equals("tab") && words.length == 3) {
            PacketContainer packet = new PacketContainer(PacketType.Play.Client.TAB_COMPLETE, words[2]);
            PacketEvent event = ProtocolLibrary.getProtocolManager().receiveClientPacket(players.get(words[1]), packet);
            out.println("Tab request of " + words[1] + ": " + (event.isCancelled() ? "cancelled" : "passed"));
        } else {
            dispatchCommand(console, line);
        }
    }

    private void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        // Only this plug-in's plugin.yml commands are found, by lowercased name and not by alias;
        // unlike Bukkit, no plugin.yml permission is checked, and a false result prints no usage.
        if (description.getCommands().containsKey(words[0].toLowerCase())) {
            plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    public File getFolder() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }
}
