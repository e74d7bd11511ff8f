/*
 * Holds one outgoing message; payloadCase chooses which of packet, wantConfigId or disconnect
 * ProtobufCodec.encodeToRadio writes, and each factory method sets both the value and its case.
 */
package com.weldero.nav.protocol;

/**
 * Generic ToRadio container (Meshtastic mesh.proto).
 * field 1: packet (MeshPacket)
 * field 3: want_config_id (uint32)
 * field 4: disconnect (bool)
 */
public class ToRadio {
    public MeshPacket packet;
    public long wantConfigId;
    public boolean disconnect;
    /**
     * With NONE, encodeToRadio writes no field and returns an empty array.
     */
    public PayloadCase payloadCase = PayloadCase.NONE;

    public enum PayloadCase { PACKET, WANT_CONFIG_ID, DISCONNECT, NONE }

    public static ToRadio withPacket(MeshPacket packet) {
        ToRadio msg = new ToRadio();
        msg.packet = packet;
        msg.payloadCase = PayloadCase.PACKET;
        return msg;
    }

    public static ToRadio withWantConfigId(long configId) {
        ToRadio msg = new ToRadio();
        msg.wantConfigId = configId;
        msg.payloadCase = PayloadCase.WANT_CONFIG_ID;
        return msg;
    }

    public static ToRadio withDisconnect() {
        ToRadio msg = new ToRadio();
        msg.disconnect = true;
        msg.payloadCase = PayloadCase.DISCONNECT;
        return msg;
    }
}
