/*
 * Hides command tab completion and blocks typed commands for players who lack the matching bypass
 * permission, and gives admins a /velnotra command to list and edit the block lists in config.yml.
 * Tab requests arrive through a ProtocolLib packet listener and are cancelled by the everyTab
 * switch or the blockedcmdsInTab list, while chat commands pass through onCommandPreProcess and
 * are tested against blockedcmdsInChat. The handlers share the config field, the message strings
 * cached in onEnable and the replacements map. Each edit subcommand saves config.yml, reloads it
 * and points config at the fresh copy so later checks read the new lists. onEnable must run first,
 * since it sets config and the messages the other methods use.
 */
package eu.velnotra;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.FieldAccessException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts both as the plugin entry point and as the Bukkit listener for command events, registered on
 * itself at the end of onEnable.
 */
public class VelnoTra extends JavaPlugin implements Listener {

    /**
     * Points at the plugin's live configuration; it is reassigned after each reload or save so
     * readers see the file's current lists.
     */
    FileConfiguration config;
    /**
     * Read once in onEnable; a /velnotra reload replaces config but leaves this value as it was.
     */
    Boolean everyTab;
    Boolean announceConsole;

    /**
     * Message texts with '&' already turned into '§' color codes, filled once in onEnable and not
     * refreshed by a reload.
     */
    String noPerm, configReloaded, successfullyTabAdd,
            successfullyTabDelete, successfullyChatAdd,
            successfullyChatDelete, invalidArgs;

    /**
     * Shared by the main-thread callers and never cleared, so keys from earlier calls stay in the
     * map. Each caller puts its own keys before sending.
     */
    HashMap<String, String> replacements = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled default config only when no config.yml exists yet, so edits made by
        // admins are kept.
        if(!new File(getDataFolder(), "config.yml").exists())
            saveDefaultConfig();

        config = getConfig();

        // Set before the dependency check, so it is filled even when the plugin then disables
        // itself.
        everyTab = config.getBoolean("velnotra.everyTab");

        // Without ProtocolLib the method returns early, so no tab listener, no cached messages and
        // no event registration happen.
        if (getServer().getPluginManager().getPlugin("ProtocolLib") == null) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Plugin dependency ProtocolLib not found, disabling plugin!");
            // Looks this plugin up by its own descriptor name in order to disable it.
            Bukkit.getPluginManager().disablePlugin(getServer().getPluginManager().getPlugin(getDescription().getName()));
            return;
        }

        // The adapter is registered only for client TAB_COMPLETE packets, so the handler sees
        // nothing else.
        ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
        protocolManager.addPacketListener(new PacketAdapter(this, ListenerPriority.NORMAL, PacketType.Play.Client.TAB_COMPLETE) {

            @EventHandler(priority = EventPriority.HIGHEST)
            public void onPacketReceiving(PacketEvent event) {
                if (event.getPacketType() == PacketType.Play.Client.TAB_COMPLETE) {
                    try {
                        PacketContainer packet = event.getPacket();
                        // Takes the first String field of the packet, the text the player is
                        // completing, lowercased so the prefix tests below ignore case.
                        String message = packet.getSpecificModifier(String.class).read(0).toLowerCase();
                        // Read per request from the current configuration.
                        announceConsole = config.getBoolean("velnotra.announceConsole");
                        ConsoleCommandSender console = getServer().getConsoleSender();

                        // Console logging is optional; when off, only the blocking rules below
                        // run.
                        if(announceConsole) {
                            // Its own map: this runs on a network thread, apart from the shared one.
                            HashMap<String, String> replacements = new HashMap<>();
                            // A bypass player gets one console line, anyone else gets two, the
                            // second noting the missing permission; this is logged whether or not
                            // the request is later cancelled.
                            if (event.getPlayer().hasPermission("velnotra.commandtab.bypass")) {
                                replacements.put("%p", event.getPlayer().getName());
                                replacements.put("%c", message);
                                sendTextMessage("&8[&6VelnoTra&8] &4%p &2tabbed the: &4%c", console, replacements);
                            } else {
                                replacements.put("%p", event.getPlayer().getName());
                                replacements.put("%c", message);
                                sendTextMessage("&8[&6VelnoTra&8] &4%p &2tabbed the: &4%c", console, replacements);
                                sendTextMessage("&8[&6VelnoTra&8] &4%p &cdoesn't have permission to tab: &4%c!", console, replacements);
                            }
                        }

                        // Players with velnotra.commandtab.bypass skip all blocking, so their
                        // requests always go through.
                        if(!event.getPlayer().hasPermission("velnotra.commandtab.bypass")) {
                            // With everyTab set the block list is not read; only requests with no
                            // space in them are tested.
                            if (everyTab) {
                                if (message.startsWith("") && !message.contains(" ")) {
                                    event.setCancelled(true);
                                }
                            } else {
                                // For each list entry three tests run: a "/" with no space
                                // (command-name completion), the entry as a prefix with a space
                                // (argument completion), and a ":" with no space (namespaced
                                // names). With entry "/pl", "/plugins x" is cancelled by the
                                // second test and "/he" by the first; with an empty list no test
                                // runs and nothing is cancelled.
                                for (String cmd : config.getStringList("velnotra.blockedcmdsInTab")) {
                                    if (message.startsWith("/") && !message.contains(" ")) {
                                        event.setCancelled(true);
                                    } else if (message.startsWith(cmd.toLowerCase()) && message.contains(" ")) {
                                        event.setCancelled(true);
                                    }
                                    // Catches namespaced names such as "bukkit:ver" while they are
                                    // still being typed as a single word.
                                    if (message.contains(":") && !message.contains(" ")) {
                                        event.setCancelled(true);
                                    }
                                }
                            }
                        }
                    }
                    catch (FieldAccessException e) {
                        // A packet whose String field can't be read is logged and left as it is,
                        // not cancelled.
                        getLogger().log(Level.SEVERE, "Couldn't access field.", e);
                    }
                }
            }
        });

        // Each message path must exist in the config, since the result is used straight away; '&'
        // becomes the '§' color prefix.
        noPerm = config.getString("velnotra.messages.noPerm").replaceAll("&", "§");
        configReloaded = config.getString("velnotra.messages.configReloaded").replaceAll("&", "§");
        successfullyTabAdd = config.getString("velnotra.messages.successfullyTabAdd").replaceAll("&", "§");
        successfullyTabDelete = config.getString("velnotra.messages.successfullyTabDelete").replaceAll("&", "§");
        successfullyChatAdd = config.getString("velnotra.messages.successfullyChatAdd").replaceAll("&", "§");
        successfullyChatDelete = config.getString("velnotra.messages.successfullyChatDelete").replaceAll("&", "§");
        invalidArgs = config.getString("velnotra.messages.invalidArgs").replaceAll("&", "§");

        // Registers onCommandPreProcess only after config and the messages are set.
        Bukkit.getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * HIGHEST priority runs this late among Bukkit handlers, so the cancel it sets stands against
     * handlers of lower priority.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandPreProcess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Only the first word (the command with its slash) is tested; the arguments are ignored.
        String[] msg = event.getMessage().toLowerCase().split(" ");

        if(!player.hasPermission("velnotra.commandchat.bypass")) {
            for (String cmd : config.getStringList("velnotra.blockedcmdsInChat")) {
                // The message starts with the slash, so entries must include it. The match is a
                // prefix test that ignores case and a namespace, so "/pl" also blocks "/plugins" and
                // "/bukkit:PL". A player gets one noPerm line however many entries match.
                if (msg[0].startsWith(cmd.toLowerCase()) || msg[0].replaceFirst("^/[^:]*:", "/").startsWith(cmd.toLowerCase())) {
                    // Lets noPerm show the bypass permission through a %perm% placeholder.
                    replacements.put("%perm%", "velnotra.commandchat.bypass");
                    sendTextMessage(noPerm, player, replacements);
                    event.setCancelled(true);
                    break;
                }
            }
        }
    }

    /**
     * Fetches the text at configPath, swaps each map key for its value, then turns '&' codes into
     * colors; a null sender sends nothing.
     */
    public void sendMessage(String configPath, CommandSender sender, HashMap<String, String> replacements) {
        if(sender != null){
            String msg = getConfig().getString(configPath);

            if(replacements != null){
                for(Map.Entry<String, String> a : replacements.entrySet()){
                    // Keys are plain text, not patterns, and are applied in the map's iteration
                    // order; e.g. "&7%index%. %cmd%" with 2 and "/pl" becomes "&72. /pl".
                    msg = msg.replace(a.getKey(), a.getValue());
                }
            }
            // Colors are translated after the swap, so '&' codes inside replacement values also
            // become colors.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
        }
    }

    /**
     * Same as sendMessage, but takes the message text directly instead of a config path.
     */
    public void sendTextMessage(String msg, CommandSender sender, HashMap<String, String> replacements) {
        if(sender != null){
            if(replacements != null){
                for(Map.Entry<String, String> a : replacements.entrySet()){
                    msg = msg.replace(a.getKey(), a.getValue());
                }
            }
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
        }
    }

    /**
     * Every path returns false, which Bukkit treats as a failed command and may answer with the
     * usage text from the plugin's command description.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // A sender without velnotra.admin gets no reply from this plugin.
        if(cmd.getName().equalsIgnoreCase("velnotra") && sender.hasPermission("velnotra.admin")) {
            // Subcommands with no argument are handled here and those with one argument in the
            // next branch; an unknown subcommand of the right length gets no reply.
            if(args.length == 1) {
                String command = args[0];

                if(command.equalsIgnoreCase("reload")) {
                    if(sender.hasPermission("velnotra.admin.reload")) {
                        // Reloads the file and repoints config, so the block lists take effect at
                        // once; the cached message strings and everyTab keep their earlier values.
                        reloadConfig();
                        config = getConfig();
                        sender.sendMessage(configReloaded);
                    }
                }
                else if(command.equalsIgnoreCase("blockedtabcmds")) {
                    if(sender.hasPermission("velnotra.listtabcmds")) {
                        // Runs 1, 2, 3, … to number each entry in the listing.
                        int index = 0;
                        sender.sendMessage(getConfig().getString("velnotra.messages.listTabcmds.head").replaceAll("&", "§"));
                        for(String cmdlist : config.getStringList("velnotra.blockedcmdsInTab")) {
                            index++;
                            // Written to the shared map once per entry, so each item line shows
                            // its own number and command.
                            replacements.put("%index%", String.valueOf(index));
                            replacements.put("%cmd%", cmdlist);
                            sendMessage("velnotra.messages.listTabcmds.item", sender, replacements);
                        }
                        sender.sendMessage(getConfig().getString("velnotra.messages.listTabcmds.bottom").replaceAll("&", "§"));
                        return false;
                    }
                }
                else if(command.equalsIgnoreCase("blockedchatcmds")) {
                    if(sender.hasPermission("velnotra.listchatcmds")) {
                        int index = 0;
                        sender.sendMessage(getConfig().getString("velnotra.messages.listChatcmds.head").replaceAll("&", "§"));
                        for(String cmdlist : config.getStringList("velnotra.blockedcmdsInChat")) {
                            index++;
                            replacements.put("%index%", String.valueOf(index));
                            replacements.put("%cmd%", cmdlist);
                            sendMessage("velnotra.messages.listChatcmds.item", sender, replacements);
                        }
                        sender.sendMessage(getConfig().getString("velnotra.messages.listChatcmds.bottom").replaceAll("&", "§"));
                        return false;
                    }
                }
                else if(command.equalsIgnoreCase("help")) {
                    // Fixed text sent to any sender with velnotra.admin; no further permission is
                    // checked.
                    sender.sendMessage("§c**********§6AntiTab§c************");
                    sender.sendMessage("§3| §6/velnotra reload §3| §9reload the config");
                    sender.sendMessage("§3| §6/velnotra blockedtabcmds §3| §9see the blocked tab commands");
                    sender.sendMessage("§3| §6/velnotra blockedchatcmds §3| §9see the blocked chat commands");
                    sender.sendMessage("§3| §6/velnotra addtabcmd <cmd> §3| §9block a tab command");
                    sender.sendMessage("§3| §6/velnotra deltabcmd <cmd> §3| §9unblock a tab command");
                    sender.sendMessage("§3| §6/velnotra addchatcmd <cmd> §3| §9block a chat command");
                    sender.sendMessage("§3| §6/velnotra delchatcmd <cmd> §3| §9unblock a chat command");
                    sender.sendMessage("§c*****************************");
                }
            }
            else if(args.length == 2) {
                String command = args[0];
                // An underscore in the argument stands for a space, so "/gamemode_creative" is
                // stored and matched as "/gamemode creative".
                String commandArg = args[1];

                if(command.equalsIgnoreCase("addtabcmd")) {
                    if(sender.hasPermission("velnotra.admin.addtabcmd")) {
                        boolean cmdExists = false;
                        List<String> tabcmds = config.getStringList("velnotra.blockedcmdsInTab");
                        for(String tabcmd : tabcmds) {
                            // The duplicate test ignores case, so "/PL" is not added when "/pl" is
                            // already listed.
                            if(tabcmd.equalsIgnoreCase(commandArg.replaceAll("_", " "))) {
                                cmdExists = true;
                                break;
                            }
                        }
                        if(!cmdExists) {
                            tabcmds.add(commandArg.replaceAll("_", " "));
                            // The list from getStringList is edited and then written back with
                            // set, so the change reaches the file only through saveConfig.
                            getConfig().set("velnotra.blockedcmdsInTab", tabcmds);
                            saveConfig();
                            // Reloading after the save and repointing config make the next tab
                            // request use the new list.
                            reloadConfig();
                            config = getConfig();
                        }
                        // The reply is sent even when the entry already existed.
                        sender.sendMessage(successfullyTabAdd.replace("%cmd%", commandArg.replaceAll("_", " ")));
                        return false;
                    }
                }
                else if(command.equalsIgnoreCase("deltabcmd")) {
                    if(sender.hasPermission("velnotra.admin.deltabcmd")) {
                        boolean cmdExists = false;
                        List<String> tabcmds = config.getStringList("velnotra.blockedcmdsInTab");
                        for(String tabcmd : tabcmds) {
                            if(tabcmd.equalsIgnoreCase(commandArg.replaceAll("_", " "))) {
                                cmdExists = true;
                                break;
                            }
                        }
                        if(cmdExists) {
                            // Removes the entry that matched, ignoring case as the test above does.
                            tabcmds.removeIf(tabcmd -> tabcmd.equalsIgnoreCase(commandArg.replaceAll("_", " ")));
                            getConfig().set("velnotra.blockedcmdsInTab", tabcmds);
                            saveConfig();
                            reloadConfig();
                            config = getConfig();
                        }
                        // The reply is sent whether or not an entry was removed.
                        sender.sendMessage(successfullyTabDelete.replace("%cmd%", commandArg.replaceAll("_", " ")));
                        return false;
                    }
                }
                else if(command.equalsIgnoreCase("addchatcmd")) {
                    if(sender.hasPermission("velnotra.admin.addchatcmd")) {
                        boolean cmdExists = false;
                        // Same flow as addtabcmd, applied to the chat block list that
                        // onCommandPreProcess reads.
                        List<String> chatcmds = config.getStringList("velnotra.blockedcmdsInChat");
                        for(String chatcmd : chatcmds) {
                            if(chatcmd.equalsIgnoreCase(commandArg.replaceAll("_", " "))) {
                                cmdExists = true;
                                break;
                            }
                        }
                        // Entries need the leading slash to match, since the chat check compares
                        // them against the first word including its "/".
                        if(!cmdExists) {
                            chatcmds.add(commandArg.replaceAll("_", " "));
                            getConfig().set("velnotra.blockedcmdsInChat", chatcmds);
                            saveConfig();
                            reloadConfig();
                            config = getConfig();
                        }
                        sender.sendMessage(successfullyChatAdd.replace("%cmd%", commandArg.replaceAll("_", " ")));
                        return false;
                    }
                }
                else if(command.equalsIgnoreCase("delchatcmd")) {
                    if(sender.hasPermission("velnotra.admin.delchatcmd")) {
                        boolean cmdExists = false;
                        List<String> chatcmds = config.getStringList("velnotra.blockedcmdsInChat");
                        for(String chatcmd : chatcmds) {
                            if(chatcmd.equalsIgnoreCase(commandArg.replaceAll("_", " "))) {
                                cmdExists = true;
                                break;
                            }
                        }
                        // Only rewrites and reloads the file when a matching entry was found;
                        // every entry that matches, ignoring case, is removed.
                        if(cmdExists) {
                            chatcmds.removeIf(chatcmd -> chatcmd.equalsIgnoreCase(commandArg.replaceAll("_", " ")));
                            getConfig().set("velnotra.blockedcmdsInChat", chatcmds);
                            saveConfig();
                            reloadConfig();
                            config = getConfig();
                        }
                        sender.sendMessage(successfullyChatDelete.replace("%cmd%", commandArg.replaceAll("_", " ")));
                        return false;
                    }
                }
            }
            else {
                // Any count other than one or two arguments, including none, gets the invalidArgs
                // message.
                sender.sendMessage(invalidArgs);
            }
        }
        return false;
    }
}
