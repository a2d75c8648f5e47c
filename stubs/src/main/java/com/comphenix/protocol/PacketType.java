// Stand-in for ProtocolLib's PacketType: only the packet VelnoTra listens to.
package com.comphenix.protocol;

public class PacketType {
    public static class Play {
        public static class Client {
            public static final PacketType TAB_COMPLETE = new PacketType();
        }
    }
}
