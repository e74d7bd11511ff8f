/*
 * Holds a node's number, user data, battery level and last-heard time, and derives display names
 * from them. When user data or a name is missing, it falls back to the hex node id or to "??".
 */
package com.weldero.nav.protocol;

/**
 * Datos de información de nodo (NodeInfo message)
 */
public class NodeInfoData {
    public long num;
    public UserData user;
    public int batteryLevel;
    public long lastHeard;

    public NodeInfoData() {
        // -1 marks a battery level that has not been set, since 0 would read as an empty battery.
        this.batteryLevel = -1;
    }

    public String getNodeIdHex() { return String.format("!%08x", num); }

    public String getDisplayName() {
        if (user != null && !user.longName.isEmpty()) return user.longName;
        return getNodeIdHex();
    }

    public String getShortDisplayName() {
        if (user != null && !user.shortName.isEmpty()) return user.shortName;
        return "??";
    }

    @Override
    public String toString() {
        return "NodeInfo{num=" + getNodeIdHex() + ", user=" + user + "}";
    }
}
