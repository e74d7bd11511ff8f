/*
 * Holds the decoded contents of a mesh packet: the port number, the raw payload bytes and the
 * request and reply addressing fields, with the port name looked up through PortNum.
 */
package com.weldero.nav.protocol;

/**
 * Datos decodificados dentro de un MeshPacket
 */
public class DataPacket {
    public int portnum;
    public byte[] payload;

    public boolean wantResponse;
    public long dest;
    public long source;
    public long requestId;

    public String getPayloadAsString() {
        // Decodes with the platform default charset; a null payload gives an empty string instead
        // of throwing.
        if (payload != null) return new String(payload);
        return "";
    }

    public String getPortName() {
        return PortNum.getName(portnum);
    }

    @Override
    public String toString() {
        return "Data{port=" + getPortName() + ", payload_len=" +
                (payload != null ? payload.length : 0) + "}";
    }
}
