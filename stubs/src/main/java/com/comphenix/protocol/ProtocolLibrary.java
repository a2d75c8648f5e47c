// Stand-in for ProtocolLib's ProtocolLibrary: hands out the ProtocolLib plug-in entry of the running server.
package com.comphenix.protocol;

import org.bukkit.Bukkit;

public class ProtocolLibrary {
    public static ProtocolManager getProtocolManager() {
        return (ProtocolManager) Bukkit.getPluginManager().getPlugin("ProtocolLib");
    }
}
