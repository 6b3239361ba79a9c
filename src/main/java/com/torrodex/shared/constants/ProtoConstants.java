package com.torrodex.shared.constants;

/**
 * Opcodes of the protocol between client and server, for both directions.
 */
public interface ProtoConstants {
}
