/*
 * Converts between Java message objects and protobuf wire-format bytes for a serial radio link.
 * Encoding goes downward: encodeToRadio writes the one field chosen by payloadCase,
 * encodeMeshPacket nests encodeData, and each nested message is built in its own buffer first so
 * its length can prefix it; frameForSerial then adds a four-byte header. Decoding mirrors this:
 * decodeFromRadio walks tags with a ProtoReader and hands each nested byte slice to
 * decodeMeshPacket, decodeMyNodeInfo or decodeNodeInfo, which call decodeData and decodeUser in
 * turn. Each decoder makes its own reader over a copied slice, so the only state is one reader's
 * position within one call.
 */
package com.weldero.nav.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Minimal protobuf wire-format codec for Meshtastic protocol messages.
 * Supports: FromRadio decoding, ToRadio encoding, MeshPacket, Data, User, Position.
 */
public final class ProtobufCodec {

    /**
     * The low three bits of every tag hold one of these, and they match the protobuf wire types: 0
     * varint, 1 eight fixed bytes, 2 length-prefixed bytes, 5 four fixed bytes.
     */
    private static final int WIRE_VARINT = 0;
    private static final int WIRE_FIXED64 = 1;
    private static final int WIRE_LENGTH_DELIMITED = 2;
    private static final int WIRE_FIXED32 = 5;

    private ProtobufCodec() {}

    // ===================================================================
    // Encoding: Java objects → protobuf bytes
    // ===================================================================

    public static byte[] encodeToRadio(ToRadio toRadio) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Only the field picked by payloadCase is written, so other fields set on the object
            // are ignored; NONE matches no case and yields an empty array.
            switch (toRadio.payloadCase) {
                case PACKET:
                    // The packet is encoded into its own array first because writeBytes needs its
                    // full length before the content.
                    byte[] packetBytes = encodeMeshPacket(toRadio.packet);
                    writeTag(out, 1, WIRE_LENGTH_DELIMITED);
                    writeBytes(out, packetBytes);
                    break;
                case WANT_CONFIG_ID:
                    writeTag(out, 3, WIRE_VARINT);
                    writeVarint(out, toRadio.wantConfigId);
                    break;
                case DISCONNECT:
                    writeTag(out, 4, WIRE_VARINT);
                    // withDisconnect always sets true, so this normally writes the varint 1.
                    writeVarint(out, toRadio.disconnect ? 1 : 0);
                    break;
            }
        } catch (IOException e) {
            // The helpers declare IOException, so it is rethrown unchecked to keep the public
            // signature free of it.
            throw new RuntimeException("Encoding failed", e);
        }
        return out.toByteArray();
    }

    /**
     * Zero, false and null fields are left out, as protobuf treats a missing field as its default;
     * decodeMeshPacket leaves such fields at the same Java defaults, so a round trip keeps them.
     */
    public static byte[] encodeMeshPacket(MeshPacket pkt) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (pkt.from != 0) {
                // Tag byte is (1 << 3) | 5 = 13; the long is cut to its low 32 bits and written as
                // four little-endian bytes.
                writeTag(out, 1, WIRE_FIXED32);
                writeFixed32(out, pkt.from);
            }
            if (pkt.to != 0) {
                writeTag(out, 2, WIRE_FIXED32);
                writeFixed32(out, pkt.to);
            }
            if (pkt.channel != 0) {
                writeTag(out, 3, WIRE_VARINT);
                writeVarint(out, pkt.channel);
            }
            // decoded wins over encrypted: when both are set only field 4 is written and the
            // encrypted bytes are dropped.
            if (pkt.decoded != null) {
                byte[] dataBytes = encodeData(pkt.decoded);
                writeTag(out, 4, WIRE_LENGTH_DELIMITED);
                writeBytes(out, dataBytes);
            } else if (pkt.encrypted != null && pkt.encrypted.length > 0) {
                writeTag(out, 5, WIRE_LENGTH_DELIMITED);
                writeBytes(out, pkt.encrypted);
            }
            if (pkt.id != 0) {
                writeTag(out, 6, WIRE_FIXED32);
                writeFixed32(out, pkt.id);
            }
            if (pkt.rxTime != 0) {
                writeTag(out, 7, WIRE_FIXED32);
                writeFixed32(out, pkt.rxTime);
            }
            // The float compare treats -0.0 as equal to zero, so it is left out too.
            if (pkt.rxSnr != 0) {
                writeTag(out, 8, WIRE_FIXED32);
                writeFloat(out, pkt.rxSnr);
            }
            if (pkt.hopLimit != 0) {
                writeTag(out, 9, WIRE_VARINT);
                writeVarint(out, pkt.hopLimit);
            }
            if (pkt.wantAck) {
                writeTag(out, 10, WIRE_VARINT);
                writeVarint(out, 1);
            }
            // A negative rxRssi widens to a sign-extended long, so -50 becomes a ten-byte varint,
            // which decodeMeshPacket turns back into -50 by casting to int.
            if (pkt.rxRssi != 0) {
                writeTag(out, 12, WIRE_VARINT);
                writeVarint(out, pkt.rxRssi);
            }
            if (pkt.hopStart != 0) {
                // Field 15 still fits a one-byte tag, (15 << 3) | 0 = 120; field 16 in
                // encodePosition needs two bytes, 128 becomes 0x80 0x01.
                writeTag(out, 15, WIRE_VARINT);
                writeVarint(out, pkt.hopStart);
            }
        } catch (IOException e) {
            throw new RuntimeException("Encoding MeshPacket failed", e);
        }
        return out.toByteArray();
    }

    /**
     * Same rule as encodeMeshPacket: default-valued fields are omitted and null or empty payloads
     * write nothing.
     */
    public static byte[] encodeData(DataPacket data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (data.portnum != 0) {
                writeTag(out, 1, WIRE_VARINT);
                writeVarint(out, data.portnum);
            }
            if (data.payload != null && data.payload.length > 0) {
                writeTag(out, 2, WIRE_LENGTH_DELIMITED);
                writeBytes(out, data.payload);
            }
            if (data.wantResponse) {
                writeTag(out, 3, WIRE_VARINT);
                writeVarint(out, 1);
            }
            if (data.dest != 0) {
                writeTag(out, 4, WIRE_FIXED32);
                writeFixed32(out, data.dest);
            }
            if (data.source != 0) {
                writeTag(out, 5, WIRE_FIXED32);
                writeFixed32(out, data.source);
            }
            if (data.requestId != 0) {
                writeTag(out, 6, WIRE_FIXED32);
                writeFixed32(out, data.requestId);
            }
        } catch (IOException e) {
            throw new RuntimeException("Encoding Data failed", e);
        }
        return out.toByteArray();
    }

    /**
     * Returns a bare position message that is not wrapped in a Data or MeshPacket. Degrees are
     * scaled by 1e7 and rounded, so 47.6062 becomes 476062000; values up to 180 degrees (1.8e9)
     * still fit in an int.
     */
    public static byte[] encodePosition(double latitude, double longitude, int groundSpeedMs, int groundTrackDeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int latI = (int) Math.round(latitude * 1e7);
        int lonI = (int) Math.round(longitude * 1e7);
        try {
            // Field 1: latitudeI (sfixed32, wire 5)
            writeTag(out, 1, WIRE_FIXED32);
            // Masking turns a negative int into the matching unsigned long, so the four bytes
            // written are its two's-complement pattern and read back as the same signed value.
            writeFixed32(out, latI & 0xFFFFFFFFL);
            // Field 2: longitudeI (sfixed32, wire 5)
            writeTag(out, 2, WIRE_FIXED32);
            writeFixed32(out, lonI & 0xFFFFFFFFL);
            // Field 5: locationSource (value 3)
            writeTag(out, 5, WIRE_VARINT);
            writeVarint(out, 3);
            // Field 15: groundSpeed (uint32, m/s, only encode if > 0)
            if (groundSpeedMs > 0) {
                writeTag(out, 15, WIRE_VARINT);
                writeVarint(out, groundSpeedMs);
            }
            // Field 16: groundTrack (uint32, degrees * 1e5, only encode if > 0)
            if (groundTrackDeg > 0) {
                writeTag(out, 16, WIRE_VARINT);
                // The value is widened to long before multiplying by 100000; 90 degrees is written
                // as 9000000.
                writeVarint(out, (long) groundTrackDeg * 100000);
            }
        } catch (IOException e) {
            throw new RuntimeException("Encoding Position failed", e);
        }
        return out.toByteArray();
    }

    // ===================================================================
    // Decoding: protobuf bytes → Java objects
    // ===================================================================

    public static FromRadio decodeFromRadio(byte[] data) {
        // Later fields overwrite earlier ones, so payloadCase ends as the last recognised payload
        // field seen; field 1 (id) never changes payloadCase.
        FromRadio msg = new FromRadio();
        ProtoReader reader = new ProtoReader(data);
        while (reader.hasRemaining()) {
            int tag = reader.readTag();
            // Field number 0 is not valid protobuf, and readTag also returns 0 at the end, so
            // either case stops the loop.
            if (tag == 0) break;
            // A tag splits into field number and wire type: 0x12 is field 2 with wire type 2.
            int fieldNum = tag >>> 3;
            int wireType = tag & 0x7;
            switch (fieldNum) {
                case 1: // id
                    msg.id = reader.readVarint();
                    break;
                case 2: // packet (MeshPacket)
                    byte[] packetBytes = reader.readLengthDelimited();
                    msg.packet = decodeMeshPacket(packetBytes);
                    msg.payloadCase = FromRadio.PayloadCase.PACKET;
                    break;
                case 3: // my_info (MyNodeInfo)
                    byte[] myInfoBytes = reader.readLengthDelimited();
                    msg.myNodeNum = decodeMyNodeInfo(myInfoBytes);
                    msg.payloadCase = FromRadio.PayloadCase.MY_INFO;
                    break;
                case 4: // node_info (NodeInfo)
                    byte[] nodeInfoBytes = reader.readLengthDelimited();
                    msg.nodeInfo = decodeNodeInfo(nodeInfoBytes);
                    msg.payloadCase = FromRadio.PayloadCase.NODE_INFO;
                    break;
                case 7: // config_complete_id
                    msg.configCompleteId = reader.readVarint();
                    msg.payloadCase = FromRadio.PayloadCase.CONFIG_COMPLETE;
                    break;
                default:
                    // Unknown fields are skipped by wire type; OTHER is set only if no known
                    // payload came first, and a known payload later replaces it.
                    reader.skipField(wireType);
                    if (msg.payloadCase == FromRadio.PayloadCase.NONE) {
                        msg.payloadCase = FromRadio.PayloadCase.OTHER;
                    }
                    break;
            }
        }
        return msg;
    }

    public static MeshPacket decodeMeshPacket(byte[] data) {
        MeshPacket pkt = new MeshPacket();
        ProtoReader reader = new ProtoReader(data);
        while (reader.hasRemaining()) {
            int tag = reader.readTag();
            if (tag == 0) break;
            int fieldNum = tag >>> 3;
            int wireType = tag & 0x7;
            switch (fieldNum) {
                case 1: // from
                    // Read as unsigned, so node numbers above 2^31 stay positive in the long.
                    pkt.from = reader.readFixed32Unsigned();
                    break;
                case 2: // to
                    pkt.to = reader.readFixed32Unsigned();
                    break;
                case 3: // channel
                    pkt.channel = (int) reader.readVarint();
                    break;
                case 4: // decoded (Data)
                    byte[] decodedBytes = reader.readLengthDelimited();
                    pkt.decoded = decodeData(decodedBytes);
                    break;
                case 5: // encrypted
                    pkt.encrypted = reader.readLengthDelimited();
                    break;
                case 6: // id
                    pkt.id = reader.readFixed32Unsigned();
                    break;
                case 7: // rx_time
                    pkt.rxTime = reader.readFixed32Unsigned();
                    break;
                case 8: // rx_snr
                    pkt.rxSnr = reader.readFloat();
                    break;
                case 9: // hop_limit
                    pkt.hopLimit = (int) reader.readVarint();
                    break;
                case 10: // want_ack
                    pkt.wantAck = reader.readVarint() != 0;
                    break;
                case 12: // rx_rssi
                    // The sign-extended ten-byte varint yields a long whose low 32 bits cast back
                    // to the negative int.
                    pkt.rxRssi = (int) reader.readVarint();
                    break;
                case 15: // hop_start
                    pkt.hopStart = (int) reader.readVarint();
                    break;
                default:
                    reader.skipField(wireType);
                    break;
            }
        }
        return pkt;
    }

    public static DataPacket decodeData(byte[] data) {
        DataPacket dp = new DataPacket();
        ProtoReader reader = new ProtoReader(data);
        while (reader.hasRemaining()) {
            int tag = reader.readTag();
            if (tag == 0) break;
            int fieldNum = tag >>> 3;
            int wireType = tag & 0x7;
            switch (fieldNum) {
                case 1: // portnum
                    dp.portnum = (int) reader.readVarint();
                    break;
                case 2: // payload
                    dp.payload = reader.readLengthDelimited();
                    break;
                case 3: // want_response
                    dp.wantResponse = reader.readVarint() != 0;
                    break;
                case 4: // dest
                    dp.dest = reader.readFixed32Unsigned();
                    break;
                case 5: // source
                    dp.source = reader.readFixed32Unsigned();
                    break;
                case 6: // request_id
                    dp.requestId = reader.readFixed32Unsigned();
                    break;
                default:
                    reader.skipField(wireType);
                    break;
            }
        }
        return dp;
    }

    /**
     * Returns only the node number, or 0 when field 1 is absent.
     */
    private static long decodeMyNodeInfo(byte[] data) {
        ProtoReader reader = new ProtoReader(data);
        long nodeNum = 0;
        while (reader.hasRemaining()) {
            int tag = reader.readTag();
            if (tag == 0) break;
            int fieldNum = tag >>> 3;
            int wireType = tag & 0x7;
            if (fieldNum == 1) { // my_node_num
                nodeNum = reader.readVarint();
            } else {
                reader.skipField(wireType);
            }
        }
        return nodeNum;
    }

    public static NodeInfoData decodeNodeInfo(byte[] data) {
        NodeInfoData ni = new NodeInfoData();
        ProtoReader reader = new ProtoReader(data);
        while (reader.hasRemaining()) {
            int tag = reader.readTag();
            if (tag == 0) break;
            int fieldNum = tag >>> 3;
            int wireType = tag & 0x7;
            switch (fieldNum) {
                case 1: // num (uint32)
                    ni.num = reader.readVarint();
                    break;
                case 2: // user (User)
                    byte[] userBytes = reader.readLengthDelimited();
                    ni.user = decodeUser(userBytes);
                    break;
                default:
                    reader.skipField(wireType);
                    break;
            }
        }
        return ni;
    }

    public static UserData decodeUser(byte[] data) {
        UserData user = new UserData();
        ProtoReader reader = new ProtoReader(data);
        while (reader.hasRemaining()) {
            int tag = reader.readTag();
            if (tag == 0) break;
            int fieldNum = tag >>> 3;
            int wireType = tag & 0x7;
            switch (fieldNum) {
                case 1: // id
                    // Bytes are decoded as UTF-8; the String constructor replaces malformed
                    // sequences instead of throwing, and absent fields keep the empty default.
                    user.id = new String(reader.readLengthDelimited(), StandardCharsets.UTF_8);
                    break;
                case 2: // long_name
                    user.longName = new String(reader.readLengthDelimited(), StandardCharsets.UTF_8);
                    break;
                case 3: // short_name
                    user.shortName = new String(reader.readLengthDelimited(), StandardCharsets.UTF_8);
                    break;
                default:
                    reader.skipField(wireType);
                    break;
            }
        }
        return user;
    }

    // ===================================================================
    // Protobuf wire format helpers
    // ===================================================================

    private static void writeTag(ByteArrayOutputStream out, int fieldNum, int wireType) throws IOException {
        // Field number goes above the three wire-type bits: field 4 with wire type 2 gives 34
        // (0x22).
        writeVarint(out, (fieldNum << 3) | wireType);
    }

    static void writeVarint(ByteArrayOutputStream out, long value) throws IOException {
        // Emits seven bits at a time, low first, with the top bit set while more follow: 300
        // becomes 0xAC 0x02. The unsigned shift makes a negative value end after ten bytes.
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static void writeFixed32(ByteArrayOutputStream out, long value) throws IOException {
        // Little-endian order: 0x12345678 is written as 78 56 34 12.
        out.write((int) (value & 0xFF));
        out.write((int) ((value >> 8) & 0xFF));
        out.write((int) ((value >> 16) & 0xFF));
        out.write((int) ((value >> 24) & 0xFF));
    }

    private static void writeFloat(ByteArrayOutputStream out, float value) throws IOException {
        // floatToIntBits gives every NaN the same bit pattern.
        int bits = Float.floatToIntBits(value);
        writeFixed32(out, bits & 0xFFFFFFFFL);
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] data) throws IOException {
        // Length-delimited layout: a varint byte count, then the raw bytes.
        writeVarint(out, data.length);
        out.write(data);
    }

    private static void writeString(ByteArrayOutputStream out, int fieldNum, String value) throws IOException {
        // Null or empty strings write neither tag nor length.
        if (value != null && !value.isEmpty()) {
            writeTag(out, fieldNum, WIRE_LENGTH_DELIMITED);
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            writeBytes(out, utf8);
        }
    }

    /**
     * Wrap protobuf data in the Meshtastic serial framing:
     * 0x94 0xC3 [LEN_MSB] [LEN_LSB] [PROTOBUF_DATA...]
     */
    public static byte[] frameForSerial(byte[] protobufData) {
        // The header keeps only the low 16 bits of the length, so only payloads up to 65535 bytes
        // round-trip; a 300-byte payload gives length bytes 0x01 0x2C.
        byte[] frame = new byte[4 + protobufData.length];
        frame[0] = (byte) 0x94;
        frame[1] = (byte) 0xC3;
        frame[2] = (byte) ((protobufData.length >> 8) & 0xFF);
        frame[3] = (byte) (protobufData.length & 0xFF);
        System.arraycopy(protobufData, 0, frame, 4, protobufData.length);
        return frame;
    }

    // ===================================================================
    // Protobuf reader
    // ===================================================================

    public static class ProtoReader {
        /**
         * The caller's array is kept as is, not copied.
         */
        private final byte[] data;
        /**
         * Index of the next unread byte; every read method advances it.
         */
        private int pos;

        public ProtoReader(byte[] data) { this.data = data; this.pos = 0; }
        public boolean hasRemaining() { return pos < data.length; }
        public int getPos() { return pos; }

        /**
         * Returns 0 at the end of data, which every decode loop treats as a stop.
         */
        public int readTag() {
            if (!hasRemaining()) return 0;
            return (int) readVarint();
        }

        /**
         * Running out of data mid-varint returns the bits read so far without error. The check
         * throws on a tenth continuation byte, so at most ten bytes are read.
         */
        public long readVarint() {
            long result = 0;
            int shift = 0;
            while (pos < data.length) {
                byte b = data[pos++];
                result |= ((long) (b & 0x7F)) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                if (shift >= 64) throw new RuntimeException("Varint too long at pos " + pos);
            }
            return result;
        }

        public long readFixed32Unsigned() {
            // Checks that four bytes remain before reading, so a cut-off field throws a
            // RuntimeException, not an index error.
            if (pos + 4 > data.length) throw new RuntimeException("Not enough data for fixed32 at pos " + pos);
            long val = (data[pos] & 0xFFL) | ((data[pos+1] & 0xFFL) << 8) |
                    ((data[pos+2] & 0xFFL) << 16) | ((data[pos+3] & 0xFFL) << 24);
            pos += 4;
            return val;
        }

        public float readFloat() {
            if (pos + 4 > data.length) throw new RuntimeException("Not enough data for float at pos " + pos);
            int bits = (data[pos] & 0xFF) | ((data[pos+1] & 0xFF) << 8) |
                    ((data[pos+2] & 0xFF) << 16) | ((data[pos+3] & 0xFF) << 24);
            pos += 4;
            return Float.intBitsToFloat(bits);
        }

        /**
         * Eight bytes are combined little-endian; the first byte ends up lowest.
         */
        public long readFixed64() {
            if (pos + 8 > data.length) throw new RuntimeException("Not enough data for fixed64 at pos " + pos);
            long val = 0;
            for (int i = 0; i < 8; i++) {
                val |= ((long) (data[pos + i] & 0xFF)) << (i * 8);
            }
            pos += 8;
            return val;
        }

        public byte[] readLengthDelimited() {
            int length = (int) readVarint();
            // A varint over Integer.MAX_VALUE can cast to a negative int, so both a negative
            // length and one past the remaining bytes throw here before any copy.
            if (length < 0 || length > data.length - pos) {
                throw new RuntimeException("Invalid length-delimited field: length=" + length +
                        " at pos " + pos + " total=" + data.length);
            }
            byte[] result = new byte[length];
            System.arraycopy(data, pos, result, 0, length);
            pos += length;
            return result;
        }

        public void skipField(int wireType) {
            switch (wireType) {
                case WIRE_VARINT:
                    readVarint();
                    break;
                case WIRE_FIXED64:
                    // Fixed skips may move past the end; the clamp after the switch brings pos
                    // back to data.length.
                    pos += 8;
                    break;
                case WIRE_LENGTH_DELIMITED:
                    int len = (int) readVarint();
                    // A negative length would move the position backward, so it throws as in
                    // readLengthDelimited; a length past the end is clamped like a cut-off field.
                    if (len < 0) throw new RuntimeException("Invalid length-delimited field: length=" + len + " at pos " + pos);
                    pos += Math.min(len, data.length - pos);
                    break;
                case WIRE_FIXED32:
                    pos += 4;
                    break;
                default:
                    throw new RuntimeException("Unknown wire type: " + wireType + " at pos " + pos);
            }
            // Clamping makes hasRemaining false, so a cut-off trailing field ends the caller's
            // loop instead of causing an out-of-range read.
            if (pos > data.length) pos = data.length;
        }
    }
}
