// Stand-in for ProtocolLib's PacketAdapter: a packet listener for the given types.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class PacketAdapter {
    private final List<PacketType> types;

    public PacketAdapter(JavaPlugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.types = List.of(types);
    }

    public List<PacketType> getTypes() {
        return types;
    }

    public void onPacketReceiving(PacketEvent event) {
    }
}
