package com.weldero.nav.data;

/**
 * Состояние одного райдера (своего или удалённого). Экземпляры живые: RiderRepository
 * меняет поля на месте, а UI читает их напрямую.
 */
public class RiderInfo {

    // В коде нет своего порога «нет связи»; 60 с — три пропущенные отправки при слоте по
    // умолчанию 20 с.
    private static final long STALE_TIMEOUT_MS = 60_000L;

    public String deviceId;
    public String name;
    public double latitude;
    public double longitude;
    public float speed;          // км/ч
    public float heading;        // градусы, 0..360
    public long lastUpdateMs;    // 0 — позиции ещё не было
    public int signalStrength;   // 0..5
    public boolean viaRelay;
    public int hops;
    public int trailColor = 0xFF2DD4BF; // бирюзовый, как UserProfile.TRAIL_COLORS[0]
    public boolean trailColorCustomized;
    public boolean isRecording;

    public RiderInfo(String deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }

    /** True, если позиции не было дольше STALE_TIMEOUT_MS (или не было вовсе). */
    public boolean isStale() {
        return System.currentTimeMillis() - lastUpdateMs > STALE_TIMEOUT_MS;
    }
}
