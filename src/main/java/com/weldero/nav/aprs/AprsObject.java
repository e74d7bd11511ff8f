package com.weldero.nav.aprs;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * APRS-object: именованный объект, привязанный к позиции. В отличие от обычной
 * позиции, объект несёт собственное имя. Идентификатор DTI для объекта — {@code ';'}.
 *
 * <p>Поле объекта под наше расширение — комментарий с цветом: если первые 7 байт
 * комментария начинаются с {@code '#'}, за ними идут 6 шестнадцатеричных цифр цвета
 * RGB ({@code #RRGGBB}). Пробела перед токеном нет — он занимает ровно первые 7 байт
 * комментария.
 *
 * <p>Формат объекта (37 байт + комментарий):
 * {@code ;IIIIIIIII*DDHHMMzDDMM.mmNsDDDMM.mmEc#RRGGBB}
 *
 * <ul>
 *   <li>{@code ;} — DTI объекта;</li>
 *   <li>{@code IIIIIIIII} — имя объекта, 9 символов, дополненное справа пробелами;</li>
 *   <li>{@code *} — состояние {@code live} ({@code _} — killed);</li>
 *   <li>{@code DDHHMM} + {@code z} — время в UTC;</li>
 *   <li>{@code DDMM.mmN}, {@code s}, {@code DDDMM.mmE}, {@code c} — координаты, символ;</li>
 *   <li>комментарий — опциональный токен {@code #RRGGBB}.</li>
 * </ul>
 */
public final class AprsObject {

    /** Максимум символов имени объекта в DTI ';' (байты 1..9 info-поля). */
    private static final int NAME_LEN = 9;

    private AprsObject() {}

    /**
     * Декодированный APRS-object (DTI ';') или APRS-item (DTI ')').
     *
     * @param name    имя объекта после trim (как прислал передатчик)
     * @param lat     широта в десятичных градусах
     * @param lon     долгота в десятичных градусах
     * @param colorRgb цвет маркера из комментария {@code #RRGGBB} (0xRRGGBB), либо 0,
     *                если в комментарии нет валидного токена
     */
    public static final class Result {
        /** Имя объекта, как прислал передатчик. */
        public final String name;
        /** Широта в градусах. */
        public final double lat;
        /** Долгота в градусах. */
        public final double lon;
        /** Цвет маркера из комментария {@code #RRGGBB} (0xRRGGBB) или 0. */
        public final int colorRgb;

        Result(String name, double lat, double lon, int colorRgb) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.colorRgb = colorRgb;
        }
    }

    // === Кодирование ===

    // Смещения полей: имя занимает байты 1..9 информационного поля,
    // после завершающего '*' время (7), широта (8), таблица (1), долгота (9), код (1).
    private static final int OFF_NAME     = 1;   // 9 символов
    /**
     * The name fills bytes 1..9 and the status char sits at 10, so the 7-byte time starts at 11
     * and its 'z' is byte 17, which decodeObject checks directly.
     */
    private static final int OFF_TIME     = 11;  // DDHHMMz
    private static final int OFF_LAT      = 18;  // DDMM.mmN
    private static final int OFF_TABLE    = 26;
    private static final int OFF_LON      = 27;  // DDDMM.mmE
    private static final int OFF_SYMBOL   = 36;
    /**
     * The fixed fields add up to 37 (1 DTI + 9 name + 1 status + 7 time + 8 lat + 1 table + 9 lon
     * + 1 symbol), so a frame of exactly 37 chars has an empty comment.
     */
    private static final int OFF_COMMENT  = 37;  // комментарий, поле под #RRGGBB

    /**
     * Кодирует позицию в текст информационного поля APRS-object (DTI ';'), подставляя
     * текущее UTC-время в формате DDHHMMz.
     *
     * <p>Имя заполняется пробелами справа до 9 символов; цвет передаётся токеном
     * {@code #RRGGBB} в комментарии. Статус объекта всегда «живой» («*»).
     *
     * @param name        имя объекта; усекается до {@link #NAME_LEN} символов, пустое — пробелы
     * @param lat         широта в градусах (−90..90)
     * @param lon         долгота в градусах (−180..180)
     * @param symbolTable символ-таблица APRS ('/' первичная, '\\' альтернативная)
     * @param symbolCode  символ-код APRS
     * @param colorRgb    цвет маркера 0xRRGGBB (зашивается как {@code #RRGGBB})
     * @return 44-символьное текстовое поле: {@code ;} + имя(9) + {@code *} + время(7)
     *         + широта(8) + таблица(1) + долгота(9) + символ(1) + {@code #RRGGBB}(7)
     */
    public static String encode(String name, double lat, double lon,
                                char symbolTable, char symbolCode, int colorRgb) {
        // Capacity 48 covers the 44 chars always produced: 37 fixed plus the 7-char color token.
        StringBuilder sb = new StringBuilder(48);
        sb.append(';');
        appendName(sb, name);
        sb.append('*'); // статус: объект жив
        // Время по UTC: DDHHMMz.
        Calendar utc = Calendar.getInstance(
                TimeZone.getTimeZone("UTC"), Locale.US);
        // Day, hour and minute in UTC, each zero-padded; e.g. the 5th at 14:07 gives "051407z".
        // Locale.US keeps the digits ASCII.
        sb.append(String.format(Locale.US, "%02d%02d%02dz",
                utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.HOUR_OF_DAY),
                utc.get(Calendar.MINUTE)));
        sb.append(formatLat(lat));
        sb.append(symbolTable);
        sb.append(formatLon(lon));
        sb.append(symbolCode);
        // The token is always written, even for 0. The mask drops any bits above 24, so 0xFF3366CC
        // becomes "#3366CC". "#000000" decodes back to 0, the same value as a missing token.
        sb.append(String.format(Locale.US, "#%06X", colorRgb & 0xFFFFFF));
        return sb.toString();
    }

    /**
     * Декодирует текстовое информационное поле APRS, при необходимости выбирая APRS-object
     * (DTI ';') или APRS-item (DTI ')'). Итем — это тоже именованный на карте объект, но в
     * отличие от ';' у него нет поля времени, а имя идёт сразу после DTI и закрывается
     * символом-разделителем ('!' или '_'); после него — позиция в том же
     * uncompressed-формате, что APRS-position. Цвет — токен {@code #RRGGBB} в комментарии.
     *
     * <p>Для любого другого DTI возвращает {@code null}; вызывающий тогда пробует
     * {@link AprsPosition#decode}. Структурная некорректность (короткий кадр, не-цифры,
     * минуты ≥60, формат не распознан) → {@code null}, а не исключение.
     */
    public static Result decode(String info) {
        // Null or empty input never reaches charAt(0).
        if (info == null || info.length() < 1) return null;
        char dti = info.charAt(0);
        try {
            if (dti == ';') return decodeObject(info);
            if (dti == ')') return decodeItem(info);
            return null;
        } catch (RuntimeException ex) {
            // Catches the index and NumberFormatException errors thrown by substring, digits and
            // parseDouble, so malformed input yields null.
            return null; // короткий/битый кадр — мусор, не падение
        }
    }

    private static Result decodeObject(String info) {
        // 37 chars reach the symbol code, and the comment may be empty. With base 18 this is the
        // same bound parsePosition checks (18 + 19).
        if (info.length() < OFF_COMMENT) return null; // до начала комментария
        // [10] — статус: '*' (live) ожидается; '_' (killed) тоже принимаем — значения
        // статуса не важны для карты, имя и позиция уже читаемы. Встреча иного — мусор.
        char status = info.charAt(10);
        if (status != '*' && status != '_') return null;
        // Trim removes padding on both sides, so "AB" followed by 7 spaces decodes as "AB".
        String name = info.substring(OFF_NAME, OFF_NAME + NAME_LEN).trim();
        // A name of all spaces is rejected here; appendName produces exactly that for a null or
        // empty name.
        if (name.isEmpty()) return null;
        // Проверка времени: ожидаем DDHHMMz, 'z' по смещению [17].
        if (info.charAt(17) != 'z') return null;
        return parsePosition(info, name, OFF_LAT);
    }

    /**
     * APRS-item: {@code )IIIIII!DDMM.mmNsDDDMM.mmEcCOMMENT} (var. для killed — '_').
     * Имя — символы между DTI и первым разделителем ('!' либо '_'; '_' у item
     * означает «убитый» объект, но координаты всё равно читаемы — маркер рисуем как есть).
     */
    private static Result decodeItem(String info) {
        if (info.length() < 3) return null;
        int sep = -1;
        // The first '!' or '_' ends the name, so an item name cannot contain either; its length is
        // not bounded here.
        for (int i = 1; i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '!' || c == '_') { sep = i; break; }
        }
        // sep stays -1 when no separator is found; a found one is always at least 1.
        if (sep < 1) return null; // нет разделителя — формат не item
        String name = info.substring(1, sep).trim();
        if (name.isEmpty()) return null;
        // Позиция начинается сразу за разделителем, в uncompressed-формате позиции.
        return parsePosition(info, name, sep + 1);
    }

    /**
     * Общий парсер uncompressed-позиции с позиции {@code base}: DDMM.mmN, таблица, DDDMM.mmE,
     * код, необязательный токен цвета {@code #RRGGBB} в комментарии. Возвращает null при
     * структурной некорректности. Зеркало {@link AprsPosition}, но с попутным извлечением
     * цвета из комментария (для маркера на карте).
     */
    private static Result parsePosition(String info, String name, int base) {
        // 19 = lat 8 + table 1 + lon 9 + symbol 1; the comment, if any, starts at base + 19.
        if (info.length() < base + 19) return null; // есть позиция целиком
        if (!digitsOnly(info, base, base + 2)) return null; // DDMM.mmN
        int latDeg = digits(info, base, base + 2);
        // Requires exactly one '.' among the five minute chars, the rest digits, so parseDouble
        // sees a plain decimal.
        if (!decimalShape(info, base + 2, base + 7)) return null;
        double latMin = Double.parseDouble(info.substring(base + 2, base + 7));
        char nsEw = info.charAt(base + 7);
        char table = info.charAt(base + 8);
        // Only the primary and alternate tables pass here; overlay characters are rejected in this
        // uncompressed form.
        if (table != '/' && table != '\\') return null;
        if (!digitsOnly(info, base + 9, base + 12)) return null;
        int lonDeg = digits(info, base + 9, base + 12);
        if (!decimalShape(info, base + 12, base + 17)) return null;
        double lonMin = Double.parseDouble(info.substring(base + 12, base + 17));
        // base + 18 holds the symbol code, which Result does not carry, so it is skipped
        // unchecked.
        char ewDir = info.charAt(base + 17);
        // Минуты должны быть < 60 — иначе формат координат не соблюдён (мусор).
        if (latMin >= 60.0 || lonMin >= 60.0) return null;
        if (latDeg > 90 || lonDeg > 180) return null; // грубая граница по градусам

        // E.g. "5530.50N" gives 55 + 30.50 / 60 = 55.508333°.
        double lat = latDeg + latMin / 60.0;
        double lon = lonDeg + lonMin / 60.0;
        if (nsEw == 'S') lat = -lat;
        else if (nsEw != 'N') return null;
        if (ewDir == 'W') lon = -lon;
        else if (ewDir != 'E') return null;

        // Комментарий после код-символа: [base+19..], в нём может быть #RRGGBB.
        String comment = (info.length() > base + 19) ? info.substring(base + 19) : "";
        int colorRgb = parseColor(comment);
        return new Result(name, lat, lon, colorRgb);
    }

    /**
     * Извлекает цвет {@code #RRGGBB} из начала комментария. Токен занимает
     * первые 7 байт комментария; без него — 0 (вызывающий применит дефолтный цвет).
     * Невалидные hex-цифры → 0 (поле не считаем цветом, но не падаем).
     */
    private static int parseColor(String comment) {
        // The token must be the first 7 chars: "#FF8800 camp" gives 0xFF8800, while " #FF8800"
        // gives 0.
        if (comment == null || comment.length() < 7) return 0;
        if (comment.charAt(0) != '#') return 0;
        for (int i = 1; i < 7; i++) {
            if (Character.digit(comment.charAt(i), 16) < 0) return 0; // битые hex → без цвета
        }
        try {
            return Integer.parseInt(comment.substring(1, 7), 16) & 0xFFFFFF;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Дополняет имя пробелами справа до {@link #NAME_LEN} символов, усекая длиннее. */
    private static void appendName(StringBuilder sb, String name) {
        // Null is treated as empty, which yields 9 spaces.
        String src = (name == null) ? "" : name;
        int len = 0;
        for (int i = 0; i < src.length() && len < NAME_LEN; i++) {
            char c = src.charAt(i);
            // APRS допускает печатный ASCII; прочее заменяем '_', чтобы не сбить поле.
            if (c < 0x20 || c > 0x7E) c = '_';
            sb.append(c);
            len++;
        }
        for (; len < NAME_LEN; len++) sb.append(' ');
    }

    /** Широта 8 символов (DDMM.mmX), X — N/S. */
    private static String formatLat(double lat) {
        char ns = lat < 0 ? 'S' : 'N';
        double absLat = Math.round(Math.abs(lat) * 6000) / 6000.0; // до 0,01′, чтобы минуты не вышли «60.00»
        // The cast truncates the absolute value, so the sign lives only in the N/S letter; e.g.
        // -55.508333 gives deg 55, min 30.50, "5530.50S".
        int deg = (int) absLat;
        double min = (absLat - deg) * 60.0;
        // %05.2f pads minutes to MM.mm (5.5 becomes "05.50"). Locale.US keeps '.' as the decimal
        // separator whatever the device locale.
        return String.format(Locale.US, "%02d%05.2f%c", deg, min, ns);
    }

    /** Долгота 9 символов (DDDMM.mmX), X — E/W. */
    private static String formatLon(double lon) {
        char ew = lon < 0 ? 'W' : 'E';
        double absLon = Math.round(Math.abs(lon) * 6000) / 6000.0; // до 0,01′, чтобы минуты не вышли «60.00»
        int deg = (int) absLon;
        double min = (absLon - deg) * 60.0;
        // E.g. 37.6176 gives deg 37 and min 37.056, so "03737.06E"; degrees take three digits.
        return String.format(Locale.US, "%03d%05.2f%c", deg, min, ew);
    }

    // === Разбор ===

    private static int digits(String s, int start, int endExclusive) {
        int v = 0;
        for (int i = start; i < endExclusive; i++) {
            char c = s.charAt(i);
            // It throws rather than returning a flag, so decode's catch turns it into null;
            // callers run digitsOnly first.
            if (c < '0' || c > '9') throw new NumberFormatException("не цифра: " + c);
            v = v * 10 + (c - '0');
        }
        return v;
    }

    private static boolean digitsOnly(String s, int start, int endExclusive) {
        for (int i = start; i < endExclusive; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** Минуты в формате MM.mm — ровно одна точка, остальное цифры. */
    private static boolean decimalShape(String s, int start, int endExclusive) {
        int dots = 0;
        for (int i = start; i < endExclusive; i++) {
            char c = s.charAt(i);
            if (c == '.') dots++;
            else if (c < '0' || c > '9') return false;
        }
        return dots == 1;
    }
}
