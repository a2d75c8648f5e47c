// Stand-in for ProtocolLib's FieldAccessException: a packet field could not be read.
package com.comphenix.protocol.reflect;

public class FieldAccessException extends RuntimeException {
    public FieldAccessException(String message) {
        super(message);
    }
}
