package com.weldero.nav.protocol;

/**
 * representa un paquete mesh
 */
public class MeshPacket {
    public long from;
    public long to;
    public int channel;
    public boolean wantAck;
    public int hopStart;
    public int hopLimit;
    public float rxSnr;
    public int rxRssi;
    public long rxTime;
    public long id;

    /** Datos decodificados, null si sigue cifrado */
    public DataPacket decoded;
    public byte[] encrypted;

    /** Origen en hexadecimal */
    public String getFromHex() {
        return String.format("!%08x", from);
    }

    /** Destino en hexadecimal, o ^all para broadcast */
    public String getToHex() {
        // The broadcast address; the L suffix matters because `to` is a long, and an int literal
        // would be -1 and never match.
        if (to == 0xFFFFFFFFL) return "^all";
        return String.format("!%08x", to);
    }

    /** Hops consumidos, -1 si no se conocen */
    public int getHopCount() {
        // hopStart 0 means the count is unknown. Example: hopStart 3 and hopLimit 1 give 2 hops
        // used.
        if (hopStart > 0 && hopLimit >= 0) {
            return hopStart - hopLimit;
        }
        return -1;
    }

    /** decodificada */
    public boolean isDecrypted() {
        return decoded != null;
    }

    @Override
    public String toString() {
        return "MeshPacket{" +
                "from=" + getFromHex() +
                ", to=" + getToHex() +
                ", id=" + String.format("%08x", id) +
                ", decoded=" + (decoded != null ? decoded.toString() : "encrypted") +
                "}";
    }
}
