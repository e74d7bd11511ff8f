package com.weldero.nav.protocol;

/**
 * Enum PortNum — identifica el tipo de payload dentro
 * del campo `portnum` de Data.
 */
public final class PortNum {
    private PortNum() {}

    /**
     * These are plain int constants, so a portnum can hold any received number, including ones
     * without a constant here.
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
    /**
     * The numbering is sparse: values between 8 and 32, 33 and 64, and 72 and 256 have no
     * constant.
     */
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
     * Returns short display labels, not the constant names; unlisted numbers give PORT_n, e.g. 99
     * gives PORT_99.
     */
    public static String getName(int portNum) {
        switch (portNum) {
            // The case labels repeat the constant values, so a new constant also needs a case here
            // to get a name.
            case 0:   return "UNKNOWN";
            case 1:   return "TEXT_MESSAGE";
            case 2:   return "REMOTE_HW";
            case 3:   return "POSITION";
            case 4:   return "NODEINFO";
            case 5:   return "ROUTING";
            case 6:   return "ADMIN";
            case 7:   return "TEXT_COMPRESSED";
            case 8:   return "WAYPOINT";
            case 32:  return "REPLY";
            case 33:  return "IP_TUNNEL";
            case 64:  return "SERIAL";
            case 65:  return "STORE_FWD";
            case 66:  return "RANGE_TEST";
            case 67:  return "TELEMETRY";
            case 68:  return "ZPS";
            case 69:  return "SIMULATOR";
            case 70:  return "TRACEROUTE";
            case 71:  return "NEIGHBORINFO";
            case 72:  return "ATAK";
            case 256: return "PRIVATE";
            case 257: return "ATAK_FWD";
            default:  return "PORT_" + portNum;
        }
    }
}
