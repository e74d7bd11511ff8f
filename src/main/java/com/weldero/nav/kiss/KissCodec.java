package com.weldero.nav.kiss;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateful KISS byte-stream codec.
 *
 * Wire frame: 0xC0 · cmd · (0xDB escape) · 0xC0.
 * Frames whose command byte has a non-zero high nibble are dropped ("cmd"), frames for a
 * port other than 0 are dropped ("port"), empty payloads are dropped ("empty").
 * Unescapes 0xDB+0xDC -&gt; 0xC0 and 0xDB+0xDD -&gt; 0xDB; leading garbage is skipped until a FEND.
 */
public final class KissCodec {

    public static final int FEND = 0xC0;   // KISS frame boundary
    public static final int FESC = 0xDB;   // KISS escape marker
    public static final int TFEND = 0xDC;  // escaped 0xC0
    public static final int TFESC = 0xDD;  // escaped 0xDB
    public static final int CMD_DATA = 0x00; // port 0 data command

    /** Parser states. */
    private static final int STATE_WAIT_FEND = 0; // resync sink, discard until FEND
    private static final int STATE_WAIT_PORT = 1; // saw FEND, expecting command/port byte
    private static final int STATE_IN_PAYLOAD = 2;
    private static final int STATE_ESCAPED = 3;

    /** Observability callback. Exceptions thrown by the listener are ignored. */
    public interface Listener {
        /** A valid data frame was decoded. rawBytesConsumed = raw wire bytes between the
         *  command byte and the closing FEND (escape bytes included). */
        void onFrame(KissPacket packet, int rawBytesConsumed);

        /** A frame was dropped. reason in {"port","cmd","empty"}. */
        void onDrop(KissPacket packet, String reason);

        /** gapBytes garbage bytes were discarded before a FEND. */
        void onResync(int gapBytes);
    }

    private Listener listener;

    // ---- mutable parser state (the codec is stateful) ----
    private int state = STATE_WAIT_FEND;
    /**
     * Parser fields persist between feed() calls. One instance must serve exactly one byte stream,
     * or frames from different streams mix.
     */
    private int port = 0;
    /**
     * Reused for every frame and reset at each command byte. Emitted packets take their own copy
     * through toByteArray().
     */
    private ByteArrayOutputStream payload = new ByteArrayOutputStream();
    private int skippedBytes = 0;   // bytes discarded while waiting for a FEND
    private int rawLen = 0;         // raw wire bytes consumed for the current frame
    private boolean commandDrop = false; // current frame flagged for cmd-drop

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void notifyFrame(KissPacket packet, int rawBytesConsumed) {
        // Read once into a local so a concurrent setListener(null) between the check and the call
        // cannot throw. Listener exceptions are swallowed so feed() still runs the state change
        // that follows finishFrame().
        Listener l = listener;
        if (l == null) {
            return;
        }
        try {
            l.onFrame(packet, rawBytesConsumed);
        } catch (Exception ignored) {
        }
    }

    private void notifyDrop(KissPacket packet, String reason) {
        Listener l = listener;
        if (l == null) {
            return;
        }
        try {
            l.onDrop(packet, reason);
        } catch (Exception ignored) {
        }
    }

    private void notifyResync(int gapBytes) {
        Listener l = listener;
        if (l == null) {
            return;
        }
        try {
            l.onResync(gapBytes);
        } catch (Exception ignored) {
        }
    }

    // ---------------- encoder ----------------

    /**
     * Encode a KISS data frame: 0xC0, command byte (port &amp; 0xFF), escaped payload, 0xC0.
     * null payload is treated as empty and encodes cleanly. Payload bytes 0xC0/0xDB are escaped.
     */
    public byte[] encode(int port, byte[] payload) {
        // Null and empty payloads both give the 3-byte frame C0 cmd C0, which feed() drops as
        // "empty".
        byte[] data = payload == null ? new byte[0] : payload;
        // initial capacity: payload plus framing; the stream grows for escapes
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 4);
        out.write(FEND);
        // The whole port value becomes the command byte. Port 3 gives 0x03, which feed() reports
        // as port 3 and drops. Port 0x10 sets the high nibble and is dropped as "cmd". Only port 0
        // comes back as a returned packet.
        out.write(port & 0xFF);
        for (byte b : data) {
            int v = b & 0xFF;
            if (v == FEND) {
                out.write(FESC);
                out.write(TFEND);
            } else if (v == FESC) {
                out.write(FESC);
                out.write(TFESC);
            } else {
                out.write(v);
            }
        }
        out.write(FEND);
        return out.toByteArray();
    }

    // ---------------- decoder ----------------

    /**
     * Feed a chunk of bytes (arbitrary split) and return all packets completed in THIS chunk.
     * Frames may span feed() calls. Every drop/resync triggers the optional {@link Listener}.
     */
    public List<KissPacket> feed(byte[] chunk) {
        List<KissPacket> packets = new ArrayList<KissPacket>();
        // A null chunk changes no parser state.
        if (chunk == null) {
            return packets;
        }

        for (byte rawByte : chunk) {
            int b = rawByte & 0xFF;

            switch (state) {
                case STATE_WAIT_FEND:
                    if (b == FEND) {
                        state = STATE_WAIT_PORT;
                        // Resync is reported once, when the FEND arrives. The count survives
                        // across feed() calls, so garbage split over several chunks is summed.
                        if (skippedBytes > 0) {
                            notifyResync(skippedBytes);
                            skippedBytes = 0;
                        }
                    } else {
                        skippedBytes++;
                    }
                    break;

                case STATE_WAIT_PORT:
                    // Consecutive FENDs carry no command byte, so they are neither reported as
                    // empty frames nor counted.
                    if (b == FEND) {
                        // frames may be preceded by extra 0xC0 bytes
                        break;
                    }
                    // The low nibble is kept as the port and the high nibble only decides the cmd
                    // drop. 0x05 gives port 5 and is dropped as "port"; 0x20 is dropped as "cmd".
                    port = b & 0x0F;
                    // drop condition: command byte's high nibble != 0 -> consume to close FEND, do not emit
                    commandDrop = (b & 0xF0) != 0;
                    // rawLen counts wire bytes after the command byte. A payload byte 0xC0 arrives
                    // as DB DC and adds 2 to rawLen but 1 to the payload.
                    rawLen = 0;
                    payload.reset();
                    state = STATE_IN_PAYLOAD;
                    break;

                case STATE_IN_PAYLOAD:
                    if (b == FEND) {
                        finishFrame(packets);
                        // The closing FEND also opens the next frame, so back-to-back frames may
                        // share a single FEND.
                        state = STATE_WAIT_PORT;
                    } else if (b == FESC) {
                        rawLen++;
                        state = STATE_ESCAPED;
                    } else {
                        rawLen++;
                        payload.write(b);
                    }
                    break;

                case STATE_ESCAPED:
                    if (b != FEND) rawLen++;   // the closing FEND is not counted
                    if (b == TFEND) {
                        payload.write(FEND);
                        state = STATE_IN_PAYLOAD;
                    } else if (b == TFESC) {
                        payload.write(FESC);
                        state = STATE_IN_PAYLOAD;
                    } else if (b == FEND) {
                        // FEND after an escape still closes the frame; the dangling escape is ignored
                        finishFrame(packets);
                        state = STATE_WAIT_PORT;
                    } else if (b == FESC) {
                        // repeated escape: stay escaped, the next byte decides
                        state = STATE_ESCAPED;
                    } else {
                        // any other byte after 0xDB is taken as a literal
                        payload.write(b);
                        state = STATE_IN_PAYLOAD;
                    }
                    break;

                default:
                    // unknown state: reset defensively
                    state = STATE_WAIT_FEND;
                    break;
            }
        }

        return packets;
    }

    /** Close the current frame and emit a packet if valid, unless drop invariants fire. */
    private void finishFrame(List<KissPacket> packets) {
        // Order matters: a cmd-flagged frame is reported as "cmd" even when it is empty or for
        // another port. An empty frame is reported as "empty" before its port is checked. Only
        // port drops carry a packet.
        if (commandDrop) {
            notifyDrop(null, "cmd");
            return;
        }
        if (payload.size() == 0) {
            notifyDrop(null, "empty");
            return;
        }
        if (port != 0) {
            notifyDrop(new KissPacket(port, payload.toByteArray()), "port");
            return;
        }
        KissPacket packet = new KissPacket(port, payload.toByteArray());
        // The packet is in the returned list before the listener runs, so a throwing listener
        // cannot lose it.
        packets.add(packet);
        notifyFrame(packet, rawLen);
    }
}
