/*
 * Collects link counters for the radio module: bytes received and sent, decoded and dropped
 * frames, resync events and skipped bytes, connection attempts and reconnects, a TX sequence
 * number, and two millisecond timestamps. Every counter is an atomic, so receive, send and
 * connection threads can update it without locks. summary() reads each field separately, so its
 * values may come from slightly different moments. reset() zeroes everything except the TX
 * sequence, so numbers handed out by nextTxSeq() keep rising across resets.
 */
package com.weldero.nav.service;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RadioStats — расширенная статистика обмена radio-модуля.
 *
 * Все счётчики lock-free через AtomicLong/Integer.
 * Счётчики пакетов, байт, переподключений, ошибок.
 *
 * Сброс счётчиков — manual через reset().
 */
public class RadioStats {

    // ── Throughput ──────────────────────────────────────────────────
    private final AtomicLong bytesRx = new AtomicLong(0);
    private final AtomicLong bytesTx = new AtomicLong(0);

    // ── Frame decoding ─────────────────────────────────────────────
    private final AtomicInteger framesOk           = new AtomicInteger(0);
    private final AtomicInteger framesDroppedPort  = new AtomicInteger(0);
    private final AtomicInteger framesDroppedEmpty = new AtomicInteger(0);
    private final AtomicInteger framesDroppedCmd   = new AtomicInteger(0);
    private final AtomicInteger resyncEvents       = new AtomicInteger(0);
    private final AtomicLong    resyncBytes        = new AtomicLong(0);

    // ── Connection lifecycle ───────────────────────────────────────
    private final AtomicInteger connectAttempts = new AtomicInteger(0);
    private final AtomicInteger reconnects      = new AtomicInteger(0);

    // ── Sequence number для TX ──
    private final AtomicLong txSeqCounter = new AtomicLong(0);

    // ── Uptime ─────────────────────────────────────────────────────
    private final AtomicLong connectedSince = new AtomicLong(0); // ms timestamp
    private final AtomicLong lastRxAt       = new AtomicLong(0); // ms timestamp

    // ── API ────────────────────────────────────────────────────────

    public void addRx(int bytes) {
        // Zero or negative counts add nothing, but the receive timestamp is still refreshed, so
        // even an empty read counts as activity for the last-rx age.
        if (bytes > 0) bytesRx.addAndGet(bytes);
        lastRxAt.set(System.currentTimeMillis());
    }

    public void addTx(int bytes) {
        if (bytes > 0) bytesTx.addAndGet(bytes);
    }

    public void frameOk() { framesOk.incrementAndGet(); }
    public void frameDropped(String reason) {
        // Matched exactly against "port", "empty" and "cmd"; any other reason, including null, is
        // not counted anywhere.
        if ("port".equals(reason)) framesDroppedPort.incrementAndGet();
        else if ("empty".equals(reason)) framesDroppedEmpty.incrementAndGet();
        else if ("cmd".equals(reason)) framesDroppedCmd.incrementAndGet();
    }

    public void resync(int bytes) {
        // The event is counted even when bytes is zero or negative; only the byte total skips such
        // values.
        resyncEvents.incrementAndGet();
        if (bytes > 0) resyncBytes.addAndGet(bytes);
    }

    public void connectAttempt() { connectAttempts.incrementAndGet(); }
    public void reconnect()      { reconnects.incrementAndGet(); }
    /**
     * The first call returns 1; reset() leaves this counter alone.
     */
    public long nextTxSeq()      { return txSeqCounter.incrementAndGet(); }

    public void markConnected() {
        connectedSince.set(System.currentTimeMillis());
    }
    public void markDisconnected() {
        // Zero is the "not connected" marker that summary() shows as a dash.
        connectedSince.set(0);
    }

    public long getLastRxAt() { return lastRxAt.get(); }

    /** Возвращает компактную строку со статистикой. */
    public String summary() {
        long now = System.currentTimeMillis();
        long since = connectedSince.get();
        // Whole seconds, truncated: connected 12 500 ms ago gives "12".
        String uptime = since == 0 ? "—"
                : String.valueOf((now - since) / 1000L);
        long lastRx = lastRxAt.get();
        String lastRxStr = lastRx == 0 ? "—"
                : (now - lastRx) / 1000L + "с назад";
        return "rx=" + bytesRx.get() + "B"
                + " tx=" + bytesTx.get() + "B"
                + " кадры: ok=" + framesOk.get()
                + " drop(port=" + framesDroppedPort.get()
                + " empty=" + framesDroppedEmpty.get()
                + " cmd=" + framesDroppedCmd.get() + ")"
                + " resync=" + resyncEvents.get() + "/" + resyncBytes.get() + "B"
                + " connect=" + connectAttempts.get()
                + " reconnects=" + reconnects.get()
                + " uptime=" + uptime + "с"
                + " последний rx=" + lastRxStr
                + " seq=" + txSeqCounter.get();
    }

    /** Сброс счётчиков (кроме txSeqCounter). */
    public void reset() {
        bytesRx.set(0); bytesTx.set(0);
        framesOk.set(0);
        framesDroppedPort.set(0);
        framesDroppedEmpty.set(0);
        framesDroppedCmd.set(0);
        resyncEvents.set(0);
        resyncBytes.set(0);
        connectAttempts.set(0);
        reconnects.set(0);
        connectedSince.set(0);
        lastRxAt.set(0);
    }
}
