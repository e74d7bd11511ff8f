/*
 * Maps an integer zoom level to Russian display labels and to an equator meters-per-pixel string.
 * The three static methods are independent and hold no state.
 */
package com.weldero.nav.map;

/**
 * Helper for dynamic zoom levels and scale display.
 */
public class ZoomHelper {

    /**
     * Get user-friendly zoom description (Russian).
     */
    public static String getZoomDescription(int zoom) {
        // Zooms below 3 fall to the default and get the world label; any zoom above 21 gets the
        // generic maximum-detail label.
        switch (zoom) {
            case 3: case 4: return "континент";
            case 5: case 6: return "страна";
            case 7: case 8: return "регион";
            case 9: return "область (~100 км)";
            case 10: return "район (~50 км)";
            case 11: return "город (~25 км)";
            case 12: return "город (~10 км)";
            case 13: return "район города (~5 км)";
            case 14: return "улицы (~2 км)";
            case 15: return "улицы (~1 км)";
            case 16: return "здания (~500 м)";
            case 17: return "здания (~200 м)";
            case 18: return "детали (~100 м)";
            case 19: return "макс. детали (~50 м)";
            case 20: return "макс. детали (~20 м)";
            case 21: return "макс. детали (~10 м)";
            default:
                if (zoom < 3) return "мир";
                return "макс. детали";
        }
    }

    /**
     * Get zoom level short label.
     */
    public static String getZoomShortLabel(int zoom) {
        // Zooms outside 5..21 are shown as "z" plus the number, e.g. "z3".
        switch (zoom) {
            case 5: case 6: return "страна";
            case 7: case 8: return "регион";
            case 9: return "область";
            case 10: return "район";
            case 11: case 12: return "город";
            case 13: return "р-н города";
            case 14: case 15: return "улицы";
            case 16: case 17: return "здания";
            case 18: case 19: return "детали";
            case 20: case 21: return "макс.";
            default: return "z" + zoom;
        }
    }

    /**
     * Calculate approximate meters per pixel at given zoom level.
     * Formula: 156543.03392 / 2^zoom (at the equator)
     */
    public static String getMetersPerPixel(int zoom) {
        // The value halves with each zoom step. Zoom 10 gives 156543.03392 / 1024 ≈ 152.9, shown
        // as "153 м/пикс". Zoom 7 gives about 1223, which is over 1000 and so is shown as "1
        // км/пикс".
        double mpp = 156543.03392 / (1 << zoom);
        if (mpp > 1000) {
            return String.format("%.0f км/пикс", mpp / 1000.0);
        }
        return String.format("%.0f м/пикс", mpp);
    }
}
