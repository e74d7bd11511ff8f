package com.weldero.nav.util;

/**
 * Шестнадцатеричное представление для журналов.
 */
public final class HexUtil {

    private HexUtil() {}

    /** Номер узла как в NodeInfoData.getNodeIdHex(): "!%08x" от беззнаковых 32 бит. */
    public static String nodeNumToHex(long nodeNum) {
        return String.format("!%08x", nodeNum & 0xFFFFFFFFL);
    }

    /** Первые maxBytes байт через пробел, например "94 c3 00 05"; обрезка помечается "...". */
    public static String dump(byte[] data, int maxBytes) {
        if (data == null) return "";
        int n = Math.min(data.length, maxBytes);
        StringBuilder sb = new StringBuilder(n * 3 + 3);
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02x", data[i] & 0xFF));
        }
        if (data.length > n) sb.append(" ...");
        return sb.toString();
    }
}
