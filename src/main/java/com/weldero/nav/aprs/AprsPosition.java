package com.weldero.nav.aprs;

import java.util.Locale;

/**
 * APRS-position: позиция без метки времени (DTI '!' или '=') либо с ней ('/' или '@').
 *
 * <p>Uncompressed-формат (20 байт информационного поля без комментария):</p>
 * <pre>
 * !DDMM.mmN/DDDMM.mmEs
 *   [0]      '!'
 *   [1..2]   Lat DD    град широты
 *   [3..4]   Lat MM
 *   [5..7]   Lat .mm   доли минуты широты
 *   [8]      'N' либо 'S'
 *   [9]      символ-таблица '/' либо '\\'
 *   [10..12] Lon DDD   град долготы
 *   [13..14] Lon MM
 *   [15..17] Lon .mm   доли минуты
 *   [18]     'E' либо 'W'
 *   [19]     символ-код
 * </pre>
 *
 * <p>Для DTI '/' и '@' перед позицией идут 7 байт метки времени.
 */
public final class AprsPosition {

    private AprsPosition() {}

    /**
     * These are the position fields after the DTI and any timestamp: lat 8 + table 1 + lon 9 +
     * symbol 1.
     */
    private static final int POS_LEN_RAW = 19;

    /**
     * Декодированная позиция. Значения широты и долготы — десятичные градусы.
     *
     * @param lat          широта в градусах
     * @param lon          долгота в градусах
     * @param symbolTable  символ-таблица ('/' первичная, '\\' альтернативная; в compressed-
     *                     формате также оверлей A-Z, a-z, 0-9)
     * @param symbolCode   символ из таблицы
     * @param comment      поле комментария — всё после полей позиции.
     */
    public static final class Result {
        public final double lat;
        public final double lon;
        public final char symbolTable;
        public final char symbol;
        public final String comment;
        /**
         * Скорость передатчика в км/ч из compressed-поля скорости/курса (0, если в кадре
         * поля скорости/курса не было). Uncompressed-позиция и отсутствие поля дают 0.
         */
        public final double speedKmh;
        /**
         * Курс движения в градусах из compressed-поля скорости/курса; 0, если поля
         * не было.
         */
        public final double courseDeg;

        /**
         * Uncompressed positions carry no course or speed, so both stay 0.
         */
        Result(double lat, double lon, char table, char symbol, String comment) {
            this(lat, lon, table, symbol, comment, 0.0, 0.0);
        }

        Result(double lat, double lon, char table, char symbol, String comment,
               double speedKmh, double courseDeg) {
            this.lat = lat;
            this.lon = lon;
            this.symbolTable = table;
            this.symbol = symbol;
            this.comment = comment;
            this.speedKmh = speedKmh;
            this.courseDeg = courseDeg;
        }
    }

    /**
     * Кодирует позицию в uncompressed APRS.
     *
     * @param lat          широта в градусах (−90..90)
     * @param lon          долгота в градусах (−180..180)
     * @param symbolTable  '/' либо '\\'
     * @param symbolCode   символ из таблицы
     * @param comment      хвостовое поле. null → пустой комментарий.
     */
    public static String encodeUncompressed(
            double lat, double lon, char symbolTable, char symbolCode, String comment) {
        // Capacity is only a hint: 19 fixed chars plus the comment, with the DTI one more.
        StringBuilder sb = new StringBuilder(POS_LEN_RAW + (comment == null ? 0 : comment.length()));
        sb.append('!');
        sb.append(formatLat(lat));
        sb.append(symbolTable);
        sb.append(formatLon(lon));
        sb.append(symbolCode);
        if (comment != null) sb.append(comment);
        return sb.toString();
    }

    /** Широта 8 символов (DDMM.mmX), X — N/S. */
    private static String formatLat(double lat) {
        char ns = lat < 0 ? 'S' : 'N';
        double absLat = Math.round(Math.abs(lat) * 6000) / 6000.0; // до 0,01′, чтобы минуты не вышли «60.00»
        int deg = (int) absLat;
        double min = (absLat - deg) * 60.0;
        return String.format(Locale.US, "%02d%05.2f%c", deg, min, ns);
    }

    /** Долгота 9 символов (DDDMM.mmX), X — E/W. */
    private static String formatLon(double lon) {
        char ew = lon < 0 ? 'W' : 'E';
        double absLon = Math.round(Math.abs(lon) * 6000) / 6000.0; // до 0,01′, чтобы минуты не вышли «60.00»
        int deg = (int) absLon;
        double min = (absLon - deg) * 60.0;
        return String.format(Locale.US, "%03d%05.2f%c", deg, min, ew);
    }

    /**
     * Строго декодирует uncompressed-позицию. Возвращает null вместо исключения на
     * структурно некорректном вводе.
     */
    public static Result decode(String info) {
        if (info == null || info.length() < 1) return null;
        char dti = info.charAt(0);
        if (dti != '!' && dti != '=' && dti != '/' && dti != '@') {
            // не позиционный DTI
            return null;
        }
        int posStart = 1;
        // '/' and '@' carry a 7-char timestamp before the position; its contents are not
        // validated.
        if (dti == '/' || dti == '@') {
            // DDHHMMz — 7 байт метки времени; время не проверяется и пропускается.
            posStart += 7;
        }
        // A frame of exactly posStart + 19 chars is accepted with an empty comment.
        if (info.length() < posStart + POS_LEN_RAW) return null;
        // Ищем строгие поля позиции с позиции posStart.
        try {
            // Lat DD: ровно 2 цифры.
            int latStart = posStart;
            if (!digitsOnly(info, latStart, latStart + 2)) return null;
            int latDeg = digits(info, latStart, latStart + 2);
            if (!decimalShape(info, latStart + 2, latStart + 7)) return null;
            double latMin = decimal(info, latStart + 2, latStart + 7);
            char ns = info.charAt(latStart + 7);
            char table = info.charAt(latStart + 8);
            if (!digitsOnly(info, latStart + 9, latStart + 12)) return null;
            int lonDeg = digits(info, latStart + 9, latStart + 12);
            if (!decimalShape(info, latStart + 12, latStart + 17)) return null;
            double lonMin = decimal(info, latStart + 12, latStart + 17);
            char ew = info.charAt(latStart + 17);
            // The symbol code is not validated; any char is returned.
            char symbol = info.charAt(latStart + 18);

            // Минуты должны быть <60 — иначе формат координат не соблюдён (мусор).
            if (latMin >= 60.0 || lonMin >= 60.0) return null;
            if (latDeg > 90 || lonDeg > 180) return null; // грубая граница по градусам

            // Overlay tables that decodeCompressed allows are rejected in this uncompressed form.
            if (table != '/' && table != '\\') return null;

            // E.g. "4903.50N" gives 49 + 3.50 / 60 = 49.058333°.
            double lat = latDeg + latMin / 60.0;
            double lon = lonDeg + lonMin / 60.0;
            if (ns == 'S') lat = -lat; else if (ns != 'N') return null;
            if (ew == 'W') lon = -lon; else if (ew != 'E') return null;

            String comment = (info.length() > posStart + POS_LEN_RAW)
                    ? info.substring(posStart + POS_LEN_RAW)
                    : "";
            return new Result(lat, lon, table, symbol, comment);
        } catch (RuntimeException ex) {
            // Index and number errors from the helpers become null here.
            return null; // короткий кадр или не-числовой символ — мусор
        }
    }

    // === Compressed (Base91) ===

    /**
     * Кодирует позицию в compressed APRS-position (DTI '!', без времени). Зеркало
     * {@link #decodeCompressed}; обёртка без скорости/курса (байты cCh/sCh в пробелах).
     */
    public static String encodeCompressed(double lat, double lon,
                                          char symbolTable, char symbolCode,
                                          String comment) {
        // Speed 0 fails the > 0.5 test, so cCh and sCh are spaces.
        return encodeCompressed(lat, lon, symbolTable, symbolCode, 0.0, 0.0, comment);
    }

    /**
     * Кодирует позицию в compressed APRS-position (DTI '!', без времени) со скоростью и
     * курсом. Формат (13 байт после DTI):
     * <pre>
     *   '!' , таблица, lat Base91 [4], lon Base91 [4], символ, cCh, sCh, байт типа '!'
     * </pre>
     *
     * <p>Если {@code speedKmh > 0.5} и {@code 0 <= courseDeg < 360}, в cCh/sCh кодируются
     * скорость и курс. Иначе в cCh/sCh пишутся пробелы «нет скорости/курса». На стороне
     * получателя {@link #decodeCompressed} извлекает скорость/курс в {@link Result#speedKmh} /
     * {@link Result#courseDeg}.
     *
     * @param speedKmh скорость в км/ч; не больше 0.5 → без скорости/курса
     * @param courseDeg курс 0..360 градусов
     */
    public static String encodeCompressed(double lat, double lon,
                                          char symbolTable, char symbolCode,
                                          double speedKmh, double courseDeg,
                                          String comment) {
        // lat ASCII [4]: 90 − lat → (×380926) → base91 base+33.
        long latBase91 = Math.round((90.0 - lat) * 380926.0);
        // lon ASCII [4]: (lon + 180) × 190463 base+33.
        long lonBase91 = Math.round((lon + 180.0) * 190463.0);
        int cCh, sCh;
        // A speed of 0.5 km/h or less, or a course outside 0..<360, sends no course or speed at
        // all.
        if (speedKmh > 0.5 && courseDeg >= 0.0 && courseDeg < 360.0) {
            // cCh = course/4, sCh = log1.08(speed/1.852 + 1), оба в пределах 0..89.
            long cVal = Math.min(89, Math.max(0, Math.round(courseDeg / 4.0)));
            // speedKmh / 1.852 is knots. E.g. 50 km/h → 27.0 kn → ln 28 / ln 1.08 ≈ 43.3 → 43,
            // which decodes back to about 48.8 km/h.
            long sVal = Math.round(Math.log(speedKmh / 1.852 + 1.0) / Math.log(1.08));
            // Clamping to 89 caps the sent speed near (1.08^89 − 1) × 1.852 ≈ 1745 km/h.
            sVal = Math.min(89, Math.max(0, sVal));
            cCh = (int) (cVal + 33);
            sCh = (int) (sVal + 33);
        } else {
            cCh = ' ';   // нет скорости/курса — пробелы
            sCh = ' ';
        }
        StringBuilder sb = new StringBuilder(14 + (comment == null ? 0 : comment.length()));
        sb.append('!');
        sb.append(symbolTable);
        // Only four base-91 digits are written, so the value must stay below 91^4 = 68574961. lat
        // in −90..90 gives 0..68566680 (180 × 380926); lat 0 gives 34283340.
        appendBase91(sb, latBase91);
        // lon in −180..180 gives 0..68566680 (360 × 190463); lon 0 gives 34283340.
        appendBase91(sb, lonBase91);
        sb.append(symbolCode);
        sb.append((char) cCh);
        sb.append((char) sCh);
        // '!' is 33, inside the 32..63 range that decodeCompressed requires.
        sb.append('!'); // байт типа сжатия
        if (comment != null) sb.append(comment);
        return sb.toString();
    }

    /** Дописывает 4 base-91 цифры (MSB first) числа {@code value} в {@code sb}. */
    private static void appendBase91(StringBuilder sb, long value) {
        char[] digits = new char[4];
        long v = value;
        for (int i = 3; i >= 0; i--) {
            // The least significant digit fills the last slot, so output is MSB first, each digit
            // offset by 33. E.g. 34283340 = 45·91³ + 45·91² gives "NN!!".
            digits[i] = (char) ((v % 91) + 33);
            v /= 91;
        }
        sb.append(digits);
    }

    /**
     * Декодирует compressed APRS-position (DTI '!', '=', либо '/' и '@' с 7 байтами
     * времени). Используется 13-байтное поле после DTI/времени; cC (курс) и sC (скорость)
     * извлекаются в {@link Result#courseDeg} / {@link Result#speedKmh}. null при ошибке
     * формата.
     */
    public static Result decodeCompressed(String info) {
        if (info == null || info.length() < 1) return null;
        char dti = info.charAt(0);
        if (dti != '!' && dti != '=' && dti != '/' && dti != '@') {
            return null;
        }
        int posStart = 1;
        if (dti == '/' || dti == '@') posStart += 7;
        // 13 = table 1 + lat 4 + lon 4 + symbol 1 + course 1 + speed 1 + type 1.
        if (info.length() < posStart + 13) return null;

        char table = info.charAt(posStart);
        // Unlike decode, overlay tables A-Z, a-z and 0-9 are accepted here.
        if (!validSymbolTable(table)) return null;

        long latBase91 = readBase91(info, posStart + 1);
        long lonBase91 = readBase91(info, posStart + 5);
        // readBase91 returns -1 when any of the 4 chars is outside 33..123.
        if (latBase91 < 0 || lonBase91 < 0) return null;
        // Only the type byte's range is checked; its bits do not change how cCh and sCh are read.
        int typeByte = info.charAt(posStart + 12);
        if (typeByte < 32 || typeByte > 63) return null;

        char symbol = info.charAt(posStart + 9);
        if (!validSymbolCode(symbol)) return null;

        // cCh / sCh: пробелы → нет скорости/курса; иначе base91 → градусы/скорость.
        double speedKmh = 0.0;
        double courseDeg = 0.0;
        char cCh = info.charAt(posStart + 10);
        char sCh = info.charAt(posStart + 11);
        // Both must be spaces to mean no course or speed; any other pair is read as course and
        // speed.
        if (cCh == ' ' && sCh == ' ') {
            // поля скорости/курса нет — оба значения остаются 0.
        } else {
            long cVal = cCh - 33;
            long sVal = sCh - 33;
            courseDeg = cVal * 4;
            // This inverts the encoder: sCh 'L' (43) gives (1.08^43 − 1) × 1.852 ≈ 48.8 km/h.
            speedKmh = (Math.pow(1.08, sVal) - 1.0) * 1.852;
        }
        // E.g. "NN!!" = 34283340 gives 90 − 90 = 0°; larger values lie further south.
        double lat = 90.0 - latBase91 / 380926.0;
        // The same 34283340 for lon gives 180 − 180 = 0°.
        double lon = (lonBase91 / 190463.0) - 180.0;

        String comment = (info.length() > posStart + 13) ? info.substring(posStart + 13) : "";
        return new Result(lat, lon, table, symbol, comment, speedKmh, courseDeg);
    }

    private static boolean validSymbolTable(char c) {
        return c == '/' || c == '\\'
                || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9');
    }

    private static boolean validSymbolCode(char c) {
        // Accepts space through '{'.
        return c >= 32 && c <= 123;
    }

    private static long readBase91(String info, int start) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int c = info.charAt(start + i);
            // Base-91 digits run '!'..'{' (33..123), values 0..90.
            if (c < 33 || c > 123) return -1;
            value = value * 91 + (c - 33);
        }
        return value;
    }

    private static int digits(String s, int start, int endExclusive) {
        int v = 0;
        for (int i = start; i < endExclusive; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') throw new NumberFormatException("не цифра: " + c);
            v = v * 10 + (c - '0');
        }
        return v;
    }

    /**
     * Callers run decimalShape first; a NumberFormatException is still caught in decode.
     */
    private static double decimal(String s, int start, int endExclusive) {
        return Double.parseDouble(s.substring(start, endExclusive));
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
