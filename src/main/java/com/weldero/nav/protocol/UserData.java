package com.weldero.nav.protocol;

/**
 * User information from NodeInfo.
 * field 1: id (string)
 * field 2: long_name (string)
 * field 3: short_name (string)
 */
public class UserData {
    /**
     * Fields absent from the wire stay "" rather than null.
     */
    public String id = "";
    public String longName = "";
    public String shortName = "";

    @Override
    public String toString() {
        return "User{id='" + id + "', long='" + longName + "', short='" + shortName + "'}";
    }
}
