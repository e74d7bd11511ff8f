/*
 * Decodes protobuf payload bytes into plain data objects for positions, telemetry, routing results
 * and log records. Each decode method wraps the bytes in a ProtobufCodec.ProtoReader and loops
 * over the tags. It splits each tag into a field number and a wire type, reads known fields into a
 * fresh object and skips the rest by wire type. Telemetry runs a second reader over the nested
 * device-metrics bytes. Nothing is shared between calls, and fields missing from the input keep
 * their Java defaults.
 */
package com.weldero.nav.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Decodificadores de payloads Meshtastic
 */
public final class PayloadParsers {

    private PayloadParsers() {}

    // ═══ POSITION (PortNum=3) ═══════════════════════

    public static class PositionData {
        public int latitudeI;      // × 1e-7
        public int longitudeI;     // × 1e-7
        public int altitude;
        public long time;
        public long timestamp;
        public int locationSource;
        public int altitudeSource;
        public int timestampMillisAdj;
        public int altitudeHae;
        public int pdop;
        public int hdop;
        public int vdop;
        public int gpsAccuracy;
        public int groundSpeed;
        public int groundTrack;
        public int fixQuality;
        public int fixType;
        public int satsInView;
        public int seqNumber;
        public int precisionBits;

        /**
         * Scales the fixed-point value to degrees, e.g. latitudeI = -33500000 gives -3.35.
         */
        public double getLatitude() { return latitudeI * 1e-7; }

        public double getLongitude() { return longitudeI * 1e-7; }

        @Override
        public String toString() {
            return String.format("%.6f, %.6f alt=%dm sats=%d hdop=%d spd=%d fix=%d",
                    getLatitude(), getLongitude(), altitude, satsInView, hdop, groundSpeed, fixQuality);
        }
    }

    public static PositionData decodePosition(byte[] data) {
        PositionData pos = new PositionData();
        ProtobufCodec.ProtoReader r = new ProtobufCodec.ProtoReader(data);

        // Stops at the end of input or at a zero tag, since protobuf has no field number 0.
        while (r.hasRemaining()) {
            int tag = r.readTag();
            if (tag == 0) break;
            // The low three bits of a tag carry the wire type and the rest carry the field number,
            // e.g. tag 0x0D gives field 1 with wire type 5 (fixed32).
            int fn = tag >>> 3;
            int wt = tag & 7;

            switch (fn) {
                // The int cast keeps the 32 bits as a signed value, so a raw 0xFFFFFFFF becomes -1
                // and southern or western coordinates stay negative.
                case 1: pos.latitudeI = (int) r.readFixed32Unsigned(); break;
                case 2: pos.longitudeI = (int) r.readFixed32Unsigned(); break;
                // Varints come back as long, and the int cast keeps only the low 32 bits.
                case 3: pos.altitude = (int) r.readVarint(); break;
                case 4: pos.time = r.readFixed32Unsigned(); break;
                case 5: pos.locationSource = (int) r.readVarint(); break;
                case 6: pos.altitudeSource = (int) r.readVarint(); break;
                case 7: pos.timestamp = r.readFixed32Unsigned(); break;
                case 8: pos.timestampMillisAdj = (int) r.readVarint(); break;
                // Unlike altitude, this field is zigzag-encoded, so it is mapped back to a signed
                // value before it is stored.
                case 9: pos.altitudeHae = decodeZigZag32((int) r.readVarint()); break;
                case 11: pos.pdop = (int) r.readVarint(); break;
                case 12: pos.hdop = (int) r.readVarint(); break;
                case 13: pos.vdop = (int) r.readVarint(); break;
                case 14: pos.gpsAccuracy = (int) r.readVarint(); break;
                case 15: pos.groundSpeed = (int) r.readVarint(); break;
                case 16: pos.groundTrack = (int) r.readVarint(); break;
                case 17: pos.fixQuality = (int) r.readVarint(); break;
                case 18: pos.fixType = (int) r.readVarint(); break;
                case 19: pos.satsInView = (int) r.readVarint(); break;
                case 22: pos.seqNumber = (int) r.readVarint(); break;
                case 23: pos.precisionBits = (int) r.readVarint(); break;
                // Unknown field numbers, including 10, 20 and 21, are skipped by wire type so that
                // later fields still parse; a repeated known field overwrites the earlier value.
                default: r.skipField(wt); break;
            }
        }
        return pos;
    }

    /**
     * Maps 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2: the shift gives the magnitude, and the low bit,
     * turned into an all-ones or all-zero mask, flips the sign, e.g. 3 gives 1 ^ -1 = -2.
     */
    private static int decodeZigZag32(int encoded) {
        return (encoded >>> 1) ^ -(encoded & 1);
    }

    // ═══ TELEMETRY (PortNum=67) ═════════════════════

    public static class TelemetryData {
        public long time;
        public DeviceMetrics deviceMetrics;

        @Override
        public String toString() {
            // Without device metrics, only the time is printed.
            if (deviceMetrics != null) {
                return String.format("bat=%d%% volt=%.2fV chUtil=%.1f%% airTx=%.1f%% up=%ds",
                        deviceMetrics.batteryLevel, deviceMetrics.voltage,
                        deviceMetrics.channelUtilization, deviceMetrics.airUtilTx,
                        deviceMetrics.uptimeSeconds);
            }
            return "Telemetry(time=" + time + ")";
        }
    }

    public static class DeviceMetrics {
        public int batteryLevel;
        public float voltage;
        public float channelUtilization;
        public float airUtilTx;
        public long uptimeSeconds;
    }

    public static TelemetryData decodeTelemetry(byte[] data) {
        TelemetryData tel = new TelemetryData();
        ProtobufCodec.ProtoReader r = new ProtobufCodec.ProtoReader(data);

        while (r.hasRemaining()) {
            int tag = r.readTag();
            if (tag == 0) break;
            int fn = tag >>> 3;
            int wt = tag & 7;

            switch (fn) {
                case 1: tel.time = r.readFixed32Unsigned(); break;
                case 2: // device_metrics
                    // The nested message is read as one byte block and parsed by its own reader; a
                    // repeated field 2 replaces the earlier metrics.
                    byte[] dmBytes = r.readLengthDelimited();
                    tel.deviceMetrics = decodeDeviceMetrics(dmBytes);
                    break;
                default: r.skipField(wt); break;
            }
        }
        return tel;
    }

    private static DeviceMetrics decodeDeviceMetrics(byte[] data) {
        DeviceMetrics dm = new DeviceMetrics();
        ProtobufCodec.ProtoReader r = new ProtobufCodec.ProtoReader(data);

        while (r.hasRemaining()) {
            int tag = r.readTag();
            if (tag == 0) break;
            int fn = tag >>> 3;
            int wt = tag & 7;

            switch (fn) {
                case 1: dm.batteryLevel = (int) r.readVarint(); break;
                case 2: dm.voltage = r.readFloat(); break;
                case 3: dm.channelUtilization = r.readFloat(); break;
                case 4: dm.airUtilTx = r.readFloat(); break;
                // Uptime is kept as a long, without the int cast used for battery level.
                case 5: dm.uptimeSeconds = r.readVarint(); break;
                default: r.skipField(wt); break;
            }
        }
        return dm;
    }

    // ═══ ROUTING (PortNum=5) ════════════════════════

    public static class RoutingData {
        public int errorReason;        // Routing_Error enum
        public long[] routeNodes;
        public int[] snrTowards;

        public String getErrorName() {
            // Codes 10 to 31 have no name here and print as UNKNOWN(n).
            switch (errorReason) {
                case 0: return "NONE";
                case 1: return "NO_ROUTE";
                case 2: return "GOT_NAK";
                case 3: return "TIMEOUT";
                case 4: return "NO_INTERFACE";
                case 5: return "MAX_RETRANSMIT";
                case 6: return "NO_CHANNEL";
                case 7: return "TOO_LARGE";
                case 8: return "NO_RESPONSE";
                case 9: return "DUTY_CYCLE_LIMIT";
                case 32: return "BAD_REQUEST";
                case 33: return "NOT_AUTHORIZED";
                case 34: return "PKI_FAILED";
                case 35: return "PKI_UNKNOWN_PUBKEY";
                default: return "UNKNOWN(" + errorReason + ")";
            }
        }

        @Override
        public String toString() {
            return "Routing: " + getErrorName();
        }
    }

    public static RoutingData decodeRouting(byte[] data) {
        RoutingData rd = new RoutingData();
        ProtobufCodec.ProtoReader r = new ProtobufCodec.ProtoReader(data);

        while (r.hasRemaining()) {
            int tag = r.readTag();
            if (tag == 0) break;
            int fn = tag >>> 3;
            int wt = tag & 7;

            switch (fn) {
                // Fields 1 and 2 fall through to the same skip as unknown fields, so this decoder
                // only ever reads the error code at field 3.
                case 1: // skip
                case 2: // skip
                    r.skipField(wt);
                    break;
                // When field 3 is absent, errorReason stays 0 and reads as NONE.
                case 3: rd.errorReason = (int) r.readVarint(); break;
                default: r.skipField(wt); break;
            }
        }
        return rd;
    }

    // ═══ LOG RECORD ═════════════════════════════════

    public static class LogRecordData {
        public String message;
        public long time;
        public String source;
        public int level;  // 5=TRACE, 10=DEBUG, 20=INFO, 30=WARNING, 40=ERROR, 50=CRITICAL

        public String getLevelName() {
            switch (level) {
                case 5: return "TRACE";
                case 10: return "DEBUG";
                case 20: return "INFO";
                case 30: return "WARNING";
                case 40: return "ERROR";
                case 50: return "CRITICAL";
                // Unlisted levels, including a missing level left at 0, print as LVL followed by
                // the number, e.g. LVL0.
                default: return "LVL" + level;
            }
        }

        @Override
        public String toString() {
            // A null source is left out of the line rather than printed.
            return "[" + getLevelName() + "] " + (source != null ? source + ": " : "") + message;
        }
    }

    public static LogRecordData decodeLogRecord(byte[] data) {
        LogRecordData lr = new LogRecordData();
        ProtobufCodec.ProtoReader r = new ProtobufCodec.ProtoReader(data);

        while (r.hasRemaining()) {
            int tag = r.readTag();
            if (tag == 0) break;
            int fn = tag >>> 3;
            int wt = tag & 7;

            switch (fn) {
                // Both string fields are decoded as UTF-8 from their length-delimited bytes.
                case 1: lr.message = new String(r.readLengthDelimited(), StandardCharsets.UTF_8); break;
                case 2: lr.time = r.readFixed32Unsigned(); break;
                case 3: lr.source = new String(r.readLengthDelimited(), StandardCharsets.UTF_8); break;
                case 4: lr.level = (int) r.readVarint(); break;
                default: r.skipField(wt); break;
            }
        }
        return lr;
    }
}
