/*
 * Immutable value pairing a port number with a private copy of a payload. The constructor and
 * getPayload both clone, so callers cannot change the stored bytes. Equality, hashing and the hex
 * text form all work on the port plus the payload's content.
 */
package com.weldero.nav.kiss;

import java.util.Arrays;

/** A single payload delivered via a KISS frame (inbound or outbound). */
public final class KissPacket {

    private final int port;
    private final byte[] payload;

    public KissPacket(int port, byte[] payload) {
        this.port = port;
        // A null payload becomes an empty array, so the other methods never see null.
        this.payload = payload == null ? new byte[0] : payload.clone();
    }

    public int getPort() {
        return port;
    }

    public byte[] getPayload() {
        return payload.clone();
    }

    public int getPayloadLength() {
        return payload.length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KissPacket)) {
            return false;
        }
        KissPacket other = (KissPacket) o;
        return port == other.port && Arrays.equals(payload, other.payload);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same port and byte content give the same hash, because
        // Arrays.hashCode covers the contents rather than the array identity.
        return 31 * port + Arrays.hashCode(payload);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KissPacket{port=").append(port)
                .append(", len=").append(payload.length)
                .append(", payload=").append(toHex(payload)).append('}');
        return sb.toString();
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Each byte gives two lowercase hex digits, high nibble first. The mask after the
            // shift removes sign extension, e.g. byte 0xC0 (-64) yields "c0".
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }
}
