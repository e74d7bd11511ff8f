/*
 * Lists the integer port numbers that tag the kind of payload a data packet carries, and maps each
 * one to a short display name used by DataPacket.getPortName. The values are not contiguous: they
 * run 0 to 8, 32 to 33, 64 to 72 and 256 to 257, and getName matches them with a switch. Any other
 * number, such as a value read off the wire that has no constant here, is named PORT_ followed by
 * the number, e.g. 100 gives PORT_100.
 */
package com.weldero.nav.protocol;

/**
 * Enum PortNum — identifica el tipo de payload dentro
 * del campo `portnum` de Data.
 */
public final class PortNum {
    /**
     * The private constructor means the class is only a holder for statics.
     */
    private PortNum() {}

    /**
     * 0 is also the default of DataPacket.portnum, so a packet whose port was never set names as
     * UNKNOWN.
     */
    public static final int UNKNOWN_APP                 = 0;
    public static final int TEXT_MESSAGE_APP            = 1;
    public static final int REMOTE_HARDWARE_APP         = 2;
    public static final int POSITION_APP                = 3;
    public static final int NODEINFO_APP                = 4;
    public static final int ROUTING_APP                 = 5;
    public static final int ADMIN_APP                   = 6;
    public static final int TEXT_MESSAGE_COMPRESSED_APP = 7;
    public static final int WAYPOINT_APP                = 8;
    public static final int REPLY_APP                   = 32;
    public static final int IP_TUNNEL_APP               = 33;
    public static final int SERIAL_APP                  = 64;
    public static final int STORE_FORWARD_APP           = 65;
    public static final int RANGE_TEST_APP              = 66;
    public static final int TELEMETRY_APP               = 67;
    public static final int ZPS_APP                     = 68;
    public static final int SIMULATOR_APP               = 69;
    public static final int TRACEROUTE_APP              = 70;
    public static final int NEIGHBORINFO_APP            = 71;
    public static final int ATAK_PLUGIN                 = 72;
    public static final int PRIVATE_APP                 = 256;
    public static final int ATAK_FORWARDER              = 257;

    /**
     * Several names are shortened rather than taken from the constant, e.g. REMOTE_HARDWARE_APP
     * gives REMOTE_HW and STORE_FORWARD_APP gives STORE_FWD, so a name cannot be rebuilt by
     * dropping the _APP suffix.
     */
    public static String getName(int portNum) {
        switch (portNum) {
            // The case labels list the constants, so a new constant also needs a case here
            // to get a name.
            case UNKNOWN_APP: return "UNKNOWN";
            case TEXT_MESSAGE_APP: return "TEXT_MESSAGE";
            case REMOTE_HARDWARE_APP: return "REMOTE_HW";
            case POSITION_APP: return "POSITION";
            case NODEINFO_APP: return "NODEINFO";
            case ROUTING_APP: return "ROUTING";
            case ADMIN_APP: return "ADMIN";
            case TEXT_MESSAGE_COMPRESSED_APP: return "TEXT_COMPRESSED";
            case WAYPOINT_APP: return "WAYPOINT";
            case REPLY_APP: return "REPLY";
            case IP_TUNNEL_APP: return "IP_TUNNEL";
            case SERIAL_APP: return "SERIAL";
            case STORE_FORWARD_APP: return "STORE_FWD";
            case RANGE_TEST_APP: return "RANGE_TEST";
            case TELEMETRY_APP: return "TELEMETRY";
            case ZPS_APP: return "ZPS";
            case SIMULATOR_APP: return "SIMULATOR";
            case TRACEROUTE_APP: return "TRACEROUTE";
            case NEIGHBORINFO_APP: return "NEIGHBORINFO";
            case ATAK_PLUGIN: return "ATAK";
            case PRIVATE_APP: return "PRIVATE";
            case ATAK_FORWARDER: return "ATAK_FWD";
            default:  return "PORT_" + portNum;
        }
    }
}
