/*
 * Holds one message received from the radio, and payloadCase says which of its fields is meant to
 * be read. payloadCase starts as NONE, so a fresh object reports no content. The has-methods check
 * the case, and for packet and node info they also require the object to be non-null. toString
 * prints only the field that matches the case.
 */
package com.weldero.nav.protocol;

/**
 * Representa un FromRadio
 */
public class FromRadio {
    public long id;
    public MeshPacket packet;
    public long myNodeNum;
    public NodeInfoData nodeInfo;
    public long configCompleteId;
    public PayloadCase payloadCase = PayloadCase.NONE;

    public enum PayloadCase {
        PACKET, MY_INFO, NODE_INFO, CONFIG_COMPLETE, OTHER, NONE
    }

    public boolean hasPacket() { return payloadCase == PayloadCase.PACKET && packet != null; }
    public boolean hasMyInfo() { return payloadCase == PayloadCase.MY_INFO; }
    public boolean hasNodeInfo() { return payloadCase == PayloadCase.NODE_INFO && nodeInfo != null; }
    public boolean hasConfigComplete() { return payloadCase == PayloadCase.CONFIG_COMPLETE; }

    @Override
    public String toString() {
        switch (payloadCase) {
            case PACKET: return "FromRadio{id=" + id + ", packet=" + packet + "}";
            // Node numbers print as eight lowercase hex digits after '!', e.g. 0x1a2b becomes
            // !00001a2b.
            case MY_INFO: return "FromRadio{id=" + id + ", myNodeNum=" +
                    String.format("!%08x", myNodeNum) + "}";
            case NODE_INFO: return "FromRadio{id=" + id + ", nodeInfo=" + nodeInfo + "}";
            case CONFIG_COMPLETE: return "FromRadio{id=" + id + ", configComplete=" + configCompleteId + "}";
            default: return "FromRadio{id=" + id + ", case=" + payloadCase + "}";
        }
    }
}
