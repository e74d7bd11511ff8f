package com.weldero.nav.aprs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AX.25 UI-фрейм для APRS. Кодирует APRS-инфо-поле от/к позывным и опциональным
 * digipeater'ам в байтовое представление UI-фрейма и разбирает его обратно.
 *
 * <p>UI-фрейм выглядит так:
 *   <pre>
 *     [ 7 байт dest ][ 7 байт src ][ 0..N × 7 байт digipeaters ][ 1 control = 0x03 ][ PID = 0xF0 ][ info ... ]
 *   </pre>
 *   Каждый callsign — 6 символов ASCII (ASCII &lt;&lt; 1) + 1 байт SSID.
 *   Бит 0x80 SSID-байта — C-bit; он ставится у dest и src, у digipeater'ов — нет.
 *   Бит 0x01 SSID-байта = E-bit (&ldquo;end of path&rdquo; — установлен на последнем
 *   адресе в цепочке).
 *
 * <p>При разборе C-bit не учитывается — цепочка адресов идёт до E-bit, после чего
 * проверяются control и PID.
 */
public final class Ax25Frame {

    /** AX.25 control-byte для UI-фрейма (non-poll). */
    public static final int CONTROL_UI = 0x03;
    /** PID: no layer 3 protocol. APRS использует этот PID. */
    public static final int PID_NO_LAYER3 = 0xF0;

    /** Размер одного адресного 7-байтного поля. */
    private static final int ADDR_LEN = 7;
    /** Макс. длина callsign'а. */
    private static final int MAX_CALLSIGN = 6;

    private Ax25Frame() {}

    /**
     * Кодирует UI-фрейм с dest/src/digipeaters и инфо-полем.
     *
     * @param destCall    callsign назначения (1..6 ASCII-символов).
     * @param destSsid    SSID dest (0..15).
     * @param srcCall     callsign источника.
     * @param srcSsid     SSID src.
     * @param digipeaters список digipeater-callsign'ов (может быть пустым/null).
     *                    Каждый — строка вида `CALL` либо `CALL-N`.
     * @param info        APRS-инфо-поле.
     * @return байты AX.25 UI-фрейма в порядке передачи (dest, src, digis, control, pid, info).
     *         HDLC-битстаффинг и FCS не добавляются.
     */
    public static byte[] encode(String destCall, int destSsid,
                                String srcCall, int srcSsid,
                                List<String> digipeaters,
                                byte[] info) {
        // A null digipeater list behaves as an empty path.
        List<String> digis = (digipeaters == null) ? new ArrayList<>() : digipeaters;
        // Exact size: 7 bytes per address (dest, src, each digipeater), then control, PID and
        // info.
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                ADDR_LEN * (2 + digis.size()) + 2 + (info == null ? 0 : info.length));

        // C-bit ставится у dest и src, у digipeater'ов — нет.
        boolean moreAfter = true;     // dest не последний
        // Dest is never last, because src always follows it.
        writeAddress(out, destCall, destSsid, /*command*/ true, /*more*/ moreAfter);

        // src: бит E=1, когда цепочка digi пуста, иначе 0 (не последний).
        moreAfter = !digis.isEmpty();
        // With no digipeaters, src is the last address and gets the E-bit.
        writeAddress(out, srcCall, srcSsid, /*command*/ true, moreAfter);

        // Каждый digipeater. E-бит = 1 только у последнего.
        for (int i = 0; i < digis.size(); i++) {
            // Throws IllegalArgumentException for a bad "CALL-N" tag, and no frame is returned.
            CallsignParsed parsed = parseDigipeater(digis.get(i));
            boolean last = (i == digis.size() - 1);
            // Digipeater addresses never get the 0x80 bit here.
            writeAddress(out, parsed.call, parsed.ssid, /*command*/ false, !last);
        }

        out.write(CONTROL_UI);            // 0x03
        out.write(PID_NO_LAYER3);         // 0xF0
        if (info != null) out.write(info, 0, info.length);
        return out.toByteArray();
    }

    /**
     * Строго разбирает UI-фрейм в dest/src/digipeaters/info. Возвращает null, если
     * фрейм структурно некорректен (нет control/PID, адрес оборван, длина &lt; 16 байт).
     */
    public static Parsed parse(byte[] frame) {
        // 16 = dest 7 + src 7 + control + PID; an empty info field is allowed.
        if (frame == null || frame.length < 2 * ADDR_LEN + 2) return null;
        int pos = 0;
        Address dest = readAddress(frame, pos);
        if (dest == null) return null;
        pos += ADDR_LEN;
        Address src = readAddress(frame, pos);
        if (src == null) return null;
        pos += ADDR_LEN;

        // Цепочка digipeater'ов: читаем до первого адреса с E-bit=1.
        List<String> digis = new ArrayList<>();
        // frame[pos - 1] is the SSID byte of the address just read, and its 0x01 E-bit ends the
        // path. Each pass advances by 7, so the loop stops at an E-bit or at the frame end.
        while ((frame[pos - 1] & 0x01) == 0) {
            if (pos + ADDR_LEN > frame.length) return null;
            Address a = readAddress(frame, pos);
            if (a == null) return null;
            // Only call and SSID are kept; the 0x80 bit of a digipeater SSID byte is not reported.
            digis.add(formatDigi(a));
            pos += ADDR_LEN;
        }

        if (pos + 2 > frame.length) return null;
        int control = frame[pos] & 0xFF;
        int pid = frame[pos + 1] & 0xFF;
        if (control != CONTROL_UI || pid != PID_NO_LAYER3) return null;

        pos += 2;
        // info is a new array, empty when the frame ends right after the PID.
        byte[] info = new byte[frame.length - pos];
        System.arraycopy(frame, pos, info, 0, info.length);
        return new Parsed(dest.call, dest.ssid, src.call, src.ssid,
                digis.toArray(new String[0]), info);
    }

    /** true, если байты разбираются как UI-фрейм. */
    public static boolean isUiFrame(byte[] frame) {
        // Runs the full parse, including copying info.
        return parse(frame) != null;
    }

    /** Распарсенный AX.25 UI-фрейм. */
    public static final class Parsed {
        public final String dest;
        public final int destSsid;
        public final String src;
        public final int srcSsid;
        public final String[] digipeaters;
        /** Информационное поле — содержимое APRS-payload'а. */
        public final byte[] info;

        Parsed(String dest, int destSsid, String src, int srcSsid,
               String[] digipeaters, byte[] info) {
            this.dest = dest;
            this.destSsid = destSsid;
            this.src = src;
            this.srcSsid = srcSsid;
            this.digipeaters = digipeaters;
            this.info = info;
        }
    }

    /** Записывает 7-байтное адресное поле AX.25 в out. */
    private static void writeAddress(ByteArrayOutputStream out, String callsign, int ssid,
                                     boolean commandBit, boolean hasMore) {
        // Outer spaces are trimmed before the 1..6 length check; letter case is kept as given.
        String call = (callsign == null) ? "" : callsign.trim();
        if (call.length() == 0 || call.length() > MAX_CALLSIGN) {
            throw new IllegalArgumentException(
                    "позывной должен быть 1.." + MAX_CALLSIGN + " символов: \"" + call + "\"");
        }
        if (ssid < 0 || ssid > 15) {
            throw new IllegalArgumentException("SSID вне диапазона 0..15: " + ssid);
        }
        for (int i = 0; i < MAX_CALLSIGN; i++) {
            char c;
            if (i < call.length()) {
                c = call.charAt(i);
            } else {
                // Space padding becomes 0x40 after the shift.
                c = ' ';  // дополняем пробелами до 6 символов
            }
            // A char above 0x7F would lose its top bit in the shift. E.g. 'N' (0x4E) is written as
            // 0x9C; the low bit is always 0, as readAddress requires.
            if (c > 0x7F) {
                throw new IllegalArgumentException(
                        "позывной должен быть ASCII: \"" + call + "\"");
            }
            // В AX.25 callsign'ы хранятся с каждым символом, сдвинутым влево на 1.
            out.write((c << 1) & 0xFF);
        }
        // SSID-байт:
        //   bit 0 (E) — 1 если это последний адрес в цепочке, иначе 0
        //   bits 1..4 — SSID (0..15)
        //   bits 5..6 (RR) = 0b11
        //   bit 7 (0x80) — C-bit
        int ssidByte = 0x60 /* RR = 11 */ | ((ssid & 0x0F) << 1);
        // E.g. SSID 9 sent as command and last address: 0x60 | 0x12 | 0x80 | 0x01 = 0xF3.
        if (commandBit) ssidByte |= 0x80;
        if (!hasMore)   ssidByte |= 0x01;     // E-bit = 1 последний
        out.write(ssidByte & 0xFF);
    }

    /** Читает 7-байтное адресное поле из frame[offset..offset+7). null, если не влезает/битые данные. */
    private static Address readAddress(byte[] frame, int offset) {
        if (offset + ADDR_LEN > frame.length) return null;
        StringBuilder sb = new StringBuilder(MAX_CALLSIGN);
        for (int i = 0; i < MAX_CALLSIGN; i++) {
            int shifted = frame[offset + i] & 0xFF;
            // Every callsign byte has its low bit clear; a set bit rejects the address.
            if ((shifted & 0x01) != 0) return null;   // младший бит в байте символа — мусор
            char c = (char) (shifted >> 1);
            // Spaces are dropped wherever they occur, not only as trailing padding.
            if (c != ' ') {
                if (c < 0x21 || c > 0x7E) return null; // не-печатный — мусор
                sb.append(c);
            }
        }
        int ssidByte = frame[offset + 6] & 0xFF;
        // Only bits 1..4 are read; the 0x80 bit, the RR bits and the E-bit are ignored.
        int ssid = (ssidByte & 0x1E) >> 1;        // биты 1..4
        return new Address(sb.toString(), ssid);
    }

    private static final class Address {
        final String call;
        final int ssid;
        Address(String call, int ssid) { this.call = call; this.ssid = ssid; }
    }

    private static String formatDigi(Address a) {
        // SSID 0 is omitted, so the string goes back through parseDigipeater as plain "CALL".
        return (a.ssid == 0) ? a.call : (a.call + "-" + a.ssid);
    }

    private static final class CallsignParsed {
        final String call;
        final int ssid;
        CallsignParsed(String call, int ssid) { this.call = call; this.ssid = ssid; }
    }

    /** Разбирает тег digipeater'а "CALL" или "CALL-SSID". */
    private static CallsignParsed parseDigipeater(String raw) {
        String s = (raw == null) ? "" : raw.trim();
        int dash = s.indexOf('-');
        // No dash means SSID 0.
        if (dash < 0) return new CallsignParsed(s, 0);
        String call = s.substring(0, dash);
        String ssidStr = s.substring(dash + 1);
        try {
            // The range is not checked here, but writeAddress rejects values outside 0..15.
            // "CALL-" fails parseInt and throws.
            int ssid = Integer.parseInt(ssidStr);
            return new CallsignParsed(call, ssid);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "неверный digipeater: \"" + raw + "\"");
        }
    }
}
