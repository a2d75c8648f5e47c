// Stand-in for ProtocolLib's PacketContainer: a packet's type and fields.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import java.util.ArrayList;
import java.util.List;

public class PacketContainer {
    private final PacketType type;
    private final Object[] fields;

    /**
     * Fields are these arguments; ProtocolLib reads the wrapped packet's fields by reflection.
     */
    public PacketContainer(PacketType type, Object... fields) {
        this.type = type;
        this.fields = fields;
    }

    public PacketType getType() {
        return type;
    }

    /** The fields of the given type, in order. */
    public <T> StructureModifier<T> getSpecificModifier(Class<T> fieldType) {
        List<T> values = new ArrayList<>();
        for (Object field : fields) {
            if (fieldType.isInstance(field)) {
                values.add(fieldType.cast(field));
            }
        }
        return new StructureModifier<>(values);
    }
}
