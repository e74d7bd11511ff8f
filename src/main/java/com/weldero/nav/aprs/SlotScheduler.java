package com.weldero.nav.aprs;

import java.util.Locale;

/**
 * Slot-based TX scheduling math.
 *
 * Each rider in a group of groupSize gets a slot index (1..groupSize) within
 * a position_interval cycle. Each slot is SLOT_WIDTH_MS long; the rider sends
 * a position broadcast at the start of its own slot.
 */
public final class SlotScheduler {

    /**
     * Slot starts are whole multiples of this width from the cycle start; describe() prints it
     * truncated to whole seconds.
     */
    public static final long SLOT_WIDTH_MS = 2000;

    /** Minimum lead time before a slot start; closer candidates move to the next cycle. */
    public static final long SEND_MARGIN_MS = 150;

    private SlotScheduler() {}

    /** Slot count derived from position_interval. */
    public static int slotsForInterval(int intervalSec) {
        if (intervalSec <= 0) return 0;
        // Partial slots are dropped: 15 s gives 15000 / 2000 = 7 slots, not 7.5.
        return (int) (((long) intervalSec * 1000L) / SLOT_WIDTH_MS);
    }

    /** Minimum interval that has enough slots to host groupSize riders. */
    public static int minIntervalForGroup(int groupSize) {
        if (groupSize <= 0) return 0;
        long neededMs = (long) groupSize * SLOT_WIDTH_MS;
        // Rounds milliseconds up to whole seconds: 5 riders need 10000 ms, so 10 s.
        return (int) ((neededMs + 999) / 1000);
    }

    public static long slotOffsetMs(int slotIndex) {
        if (slotIndex < 1) return -1;
        // Slot 1 starts at 0 ms into the cycle, slot 3 at 4000 ms; -1 marks an index below 1.
        return (long) (slotIndex - 1) * SLOT_WIDTH_MS;
    }

    /** True if (groupSize, intervalSec, slotIndex) makes a workable slot configuration. */
    public static boolean isConfigValid(int groupSize, int intervalSec, int slotIndex) {
        if (groupSize < 1) return false;
        if (slotIndex < 1 || slotIndex > groupSize) return false;
        long cycleMs = intervalSec * 1000L;
        long neededMs = (long) groupSize * SLOT_WIDTH_MS;
        return cycleMs >= neededMs;
    }

    /**
     * Returns the epoch ms of the next slot start in the future relative to
     * gpsNowMs, or -1 if the config is invalid.
     */
    public static long nextSlotTimeMs(long gpsNowMs, int intervalSec, int slotIndex) {
        // Only a positive interval and slotIndex >= 1 are checked here; group size is not a
        // parameter.
        long intervalMs = intervalSec * 1000L;
        long offset = slotOffsetMs(slotIndex);
        if (intervalMs <= 0 || offset < 0) {
            return -1;
        }
        // floorDiv keeps rounding downward even when gpsNowMs is before the offset, so k picks the
        // first cycle whose slot start is strictly after now. Example: interval 10 s, slot 2, now
        // 25950 gives k 3 and target 32000.
        long k = Math.floorDiv(gpsNowMs - offset, intervalMs) + 1;
        long target = k * intervalMs + offset;
        // If the candidate is too close (less than SEND_MARGIN_MS in the future),
        // skip to the next cycle.
        if (target - gpsNowMs < SEND_MARGIN_MS) {
            // Example: now 31900 with the same slot is only 100 ms ahead, so 42000 is returned.
            target += intervalMs;
        }
        return target;
    }

    /** Delay (ms) until the next slot, or -1 if config invalid. */
    public static long delayUntilNextSlotMs(long gpsNowMs, int intervalSec, int slotIndex) {
        long next = nextSlotTimeMs(gpsNowMs, intervalSec, slotIndex);
        if (next < 0) return -1;
        // Whenever the result is not -1, it is at least SEND_MARGIN_MS.
        return next - gpsNowMs;
    }

    /**
     * Human-readable description for the counter area and the settings hint.
     * Describes the chosen slot when the config is valid, otherwise gives a short reason.
     */
    public static String describe(int groupSize, int intervalSec, int slotIndex) {
        // This is 0 for a non-positive interval, and the capacity message prints that value.
        int slots = slotsForInterval(intervalSec);
        if (groupSize < 1) {
            return "Группа не задана: укажите число райдеров.";
        }
        if (slotIndex < 1 || slotIndex > groupSize) {
            return String.format(Locale.US,
                    "Слот %d вне диапазона: доступны 1…%d.", slotIndex, groupSize);
        }
        // Same capacity rule as isConfigValid: 7 riders need 14000 ms, so a 10 s interval fails.
        if (intervalSec <= 0 || ((long) intervalSec * 1000L) < ((long) groupSize * SLOT_WIDTH_MS)) {
            return String.format(Locale.US,
                    "На %d с помещается %d человек, а райдеров %d. Нужен интервал от %d с.",
                    intervalSec, slots, groupSize, minIntervalForGroup(groupSize));
        }
        // Locale.US keeps a dot as the decimal separator in %.1f. With slot 3, the window shows as
        // 4.0–6.0.
        return String.format(Locale.US,
                "Интервал %d с: слотов %d по %d с. Выбран слот %d, окно %.1f–%.1f с.",
                intervalSec, slots, (int) (SLOT_WIDTH_MS / 1000),
                slotIndex,
                (double) slotOffsetMs(slotIndex) / 1000.0,
                (double) (slotOffsetMs(slotIndex) + SLOT_WIDTH_MS) / 1000.0);
    }
}
