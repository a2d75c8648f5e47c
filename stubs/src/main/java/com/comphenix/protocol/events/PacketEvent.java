// Stand-in for ProtocolLib's PacketEvent: a packet from a player; cancelled, the server drops it.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import org.bukkit.entity.Player;

public class PacketEvent {
    private final PacketContainer packet;
    private final Player player;
    private boolean cancelled;

    public PacketEvent(PacketContainer packet, Player player) {
        this.packet = packet;
        this.player = player;
    }

    public PacketType getPacketType() {
        return packet.getType();
    }

    public PacketContainer getPacket() {
        return packet;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Unlike ProtocolLib, which throws when the event is read-only, this stub has no read-only
     * check.
     */
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
