/*
 * Checks the byte-level rules the radio code depends on, mostly through round trips. It covers
 * protobuf encoding and decoding of mesh packets and positions, rejection of truncated or
 * malformed protobuf input, KISS escaping and frame drops with byte-by-byte feeding, AX.25 address
 * encoding and parse failures, APRS uncompressed, compressed, object and item formats, and slot
 * timing arithmetic. Several FromRadio messages are built with RadioStandIn helpers, since the app
 * only decodes them.
 */
package com.weldero.nav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.weldero.nav.aprs.AprsObject;
import com.weldero.nav.aprs.AprsPosition;
import com.weldero.nav.aprs.Ax25Frame;
import com.weldero.nav.aprs.SlotScheduler;
import com.weldero.nav.kiss.KissCodec;
import com.weldero.nav.kiss.KissPacket;
import com.weldero.nav.protocol.DataPacket;
import com.weldero.nav.protocol.FromRadio;
import com.weldero.nav.protocol.MeshPacket;
import com.weldero.nav.protocol.PayloadParsers;
import com.weldero.nav.protocol.ProtobufCodec;
import com.weldero.nav.protocol.ToRadio;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Правила, на которых стоит радио: protobuf, KISS, AX.25, APRS, тайм-слоты. */
public class RadioCodecRulesTest {

    /**
     * Each int is truncated to its low 8 bits, so 0xFF becomes the byte -1.
     */
    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    /**
     * The timeout makes a decoder that loops on bad lengths fail the test instead of hanging it.
     */
    @Test(timeout = 10_000)
    public void protobufRoundTripsAndTruncatedInput() {
        MeshPacket p = new MeshPacket();
        // Values above 2^31 check that node numbers and ids survive as unsigned 32-bit values.
        p.from = 0xFFFFFFFEL;
        p.to = 0xFFFFFFFFL;
        p.channel = 2;
        p.id = 0x80000001L;
        p.rxTime = 1_700_000_000L;
        p.rxSnr = -7.25f;
        p.hopLimit = 1;
        p.hopStart = 3;
        p.wantAck = true;
        p.rxRssi = -97;
        p.decoded = new DataPacket();
        p.decoded.portnum = 67;
        p.decoded.payload = b(1, 2, 0xFF);
        p.decoded.wantResponse = true;
        p.decoded.dest = 0xDEADBEEFL;
        p.decoded.requestId = 7;
        // The encoded MeshPacket is wrapped as length-delimited field 2, which decodes as the
        // PACKET case.
        byte[] wire = RadioStandIn.ld(2, ProtobufCodec.encodeMeshPacket(p));
        FromRadio msg = ProtobufCodec.decodeFromRadio(wire);
        assertEquals(FromRadio.PayloadCase.PACKET, msg.payloadCase);
        MeshPacket q = msg.packet;
        assertEquals(p.from, q.from);
        assertEquals("^all", q.getToHex());
        assertEquals(2, q.channel);
        assertEquals(p.id, q.id);
        assertEquals(p.rxTime, q.rxTime);
        assertEquals(-7.25f, q.rxSnr, 0f);
        // 2 equals hopStart 3 minus hopLimit 1.
        assertEquals(2, q.getHopCount());
        assertTrue(q.wantAck);
        assertEquals(-97, q.rxRssi);
        assertEquals(67, q.decoded.portnum);
        assertArrayEquals(p.decoded.payload, q.decoded.payload);
        assertTrue(q.decoded.wantResponse);
        assertEquals(0xDEADBEEFL, q.decoded.dest);
        assertEquals(7, q.decoded.requestId);

        PayloadParsers.PositionData pos = PayloadParsers.decodePosition(ProtobufCodec.encodePosition(-33.8688, -70.6693, 12, 270));
        assertEquals(-33.8688, pos.getLatitude(), 1e-7);
        assertEquals(-70.6693, pos.getLongitude(), 1e-7);
        assertEquals(12, pos.groundSpeed);
        // The track of 270 is read back scaled by 100 000.
        assertEquals(27_000_000, pos.groundTrack);
        assertEquals(3, pos.locationSource);

        // 0x18 is field 3 with wire type 0, since 3 << 3 = 24. 300 as a varint is 0xAC 0x02: the
        // low seven bits 0x2C get the continuation bit 0x80, and 300 >> 7 = 2.
        assertArrayEquals(b(0x18, 0xAC, 0x02), ProtobufCodec.encodeToRadio(ToRadio.withWantConfigId(300)));
        // The serial frame starts with 0x94 0xC3 and then a big-endian 16-bit length: 300 =
        // 0x012C.
        assertArrayEquals(b(0x94, 0xC3, 0x01, 0x2C), Arrays.copyOf(ProtobufCodec.frameForSerial(new byte[300]), 4));
        // Обрезанное сообщение — исключение (сервис его ловит и пишет в журнал), а не чужие данные
        for (int cut = 2; cut < wire.length; cut++) {
            // Every prefix from 2 bytes up to one byte short of the full message must throw.
            byte[] part = Arrays.copyOf(wire, cut);
            assertThrows("обрезано до " + cut, RuntimeException.class, () -> ProtobufCodec.decodeFromRadio(part));
        }
        assertThrows(RuntimeException.class, () -> ProtobufCodec.decodeFromRadio(b(0x2B)));   // поле 5, wire type 3
        // Неизвестное поле 15 с длиной -6 (как int) не уводит разбор назад, к его же началу;
        // длина 2^31-1 у пакета (поле 2) не переполняет позицию
        assertThrows(RuntimeException.class, () -> ProtobufCodec.decodeFromRadio(b(0x7A, 0xFA, 0xFF, 0xFF, 0xFF, 0x0F)));
        // 0x12 is field 2, length-delimited, and the varint FF FF FF FF 07 decodes to four full
        // 7-bit groups plus 7 << 28, which is 2^31 - 1.
        assertThrows(RuntimeException.class, () -> ProtobufCodec.decodeFromRadio(b(0x12, 0xFF, 0xFF, 0xFF, 0xFF, 0x07)));
        // 0x18 sets field 3 as a varint; codes 33 and 35 must map to exactly these names.
        assertEquals("NOT_AUTHORIZED", PayloadParsers.decodeRouting(b(0x18, 33)).getErrorName());
        assertEquals("PKI_UNKNOWN_PUBKEY", PayloadParsers.decodeRouting(b(0x18, 35)).getErrorName());
    }

    @Test
    public void kissEscapingDropsAndResync() {
        KissCodec codec = new KissCodec();
        byte[] frame = codec.encode(0, b(0xC0, 0xDB, 0x01));
        // KISS framing: FEND, then command byte 0x00 for port 0 data, then the payload with 0xC0
        // escaped as DB DC and 0xDB as DB DD, then a closing FEND.
        assertArrayEquals(b(0xC0, 0x00, 0xDB, 0xDC, 0xDB, 0xDD, 0x01, 0xC0), frame);
        List<String> events = new ArrayList<>();
        codec.setListener(new KissCodec.Listener() {
            @Override public void onFrame(KissPacket packet, int raw) { events.add("frame " + raw); }
            @Override public void onDrop(KissPacket packet, String reason) { events.add("drop " + reason); }
            @Override public void onResync(int gap) { events.add("resync " + gap); }
        });
        List<KissPacket> got = new ArrayList<>();
        // The two leading junk bytes come before any FEND and are reported as a resync gap of 2.
        // The valid frame follows. Then come frames starting 0x03 and 0x10, which drop as "port"
        // and "cmd" in that order. Then a bare 0x00, which drops as "empty". Last is a frame
        // ending in a dangling escape.
        byte[] stream = RadioStandIn.cat(b(0x11, 0x22), frame, b(0x03, 0x41, 0xC0, 0x10, 0x41, 0xC0, 0x00, 0xC0),
                b(0x00, 0x42, 0xDB, 0xC0));
        // Feeding one byte per call checks that the decoder keeps its state across feed calls.
        for (byte x : stream) got.addAll(codec.feed(new byte[]{x}));   // кадры, разрезанные по байту
        // Only the first five events are checked; whatever the decoder reports for the final frame
        // is not asserted here.
        assertEquals(Arrays.asList("resync 2", "frame 5", "drop port", "drop cmd", "drop empty"), events.subList(0, 5));
        assertEquals(2, got.size());
        assertArrayEquals(b(0xC0, 0xDB, 0x01), got.get(0).getPayload());
        assertArrayEquals("FEND после висячего 0xDB закрывает кадр", b(0x42), got.get(1).getPayload());
    }

    @Test
    public void ax25RoundTripAndParseErrors() {
        // The address field is 4 × 7 = 28 bytes (destination, source and two digipeaters), so
        // control is byte 28 and PID is byte 29, as the edits below assume.
        byte[] frame = Ax25Frame.encode("APRS", 0, "R0AAA", 7, Arrays.asList("WIDE1-1", "WIDE2"), b('!', 'x'));
        Ax25Frame.Parsed p = Ax25Frame.parse(frame);
        assertEquals("APRS", p.dest);
        assertEquals("R0AAA", p.src);
        assertEquals(7, p.srcSsid);
        assertArrayEquals(new String[]{"WIDE1-1", "WIDE2"}, p.digipeaters);
        assertArrayEquals(b('!', 'x'), p.info);

        // 15 bytes hold the destination, the source and one stray byte; 20 bytes end partway
        // through the first 7-byte digipeater address.
        assertNull(Ax25Frame.parse(Arrays.copyOf(frame, 15)));
        assertNull("цепочка digi оборвана", Ax25Frame.parse(Arrays.copyOf(frame, 20)));
        byte[] bad = frame.clone();
        bad[28] = 0x13;   // control не UI
        assertNull(Ax25Frame.parse(bad));
        bad = frame.clone();
        bad[29] = (byte) 0xCC;   // PID
        assertNull(Ax25Frame.parse(bad));
        bad = frame.clone();
        // Byte 8 is a source callsign character. AX.25 shifts address characters left by one, so
        // their low bit must be clear.
        bad[8] |= 1;   // младший бит в символе позывного
        assertNull(Ax25Frame.parse(bad));
        // In order, these reject a 7-character callsign, SSID 16 (above 15) and a digipeater with
        // an empty SSID after the dash.
        assertThrows(IllegalArgumentException.class, () -> Ax25Frame.encode("APRS", 0, "R0AAAAA", 0, null, null));
        assertThrows(IllegalArgumentException.class, () -> Ax25Frame.encode("APRS", 0, "R0AAA", 16, null, null));
        assertThrows(IllegalArgumentException.class, () -> Ax25Frame.encode("APRS", 0, "R0AAA", 1, Arrays.asList("WIDE1-"), null));
    }

    @Test
    public void aprsPositionHemispheresTimestampsAndCompressedForm() {
        // 4903.50N is 49 + 3.5/60 = 49.058333, and 07201.75W is -(72 + 1.75/60) = -72.029167; the
        // text after the symbol code becomes the comment.
        AprsPosition.Result r = AprsPosition.decode("@092345z4903.50N/07201.75W-комм");
        assertEquals(49.058333, r.lat, 1e-6);
        assertEquals(-72.029167, r.lon, 1e-6);
        assertEquals("комм", r.comment);
        r = AprsPosition.decode(AprsPosition.encodeUncompressed(-33.8688, 151.2093, '/', '>', null));
        assertEquals(-33.8688, r.lat, 1e-4);
        assertEquals(151.2093, r.lon, 1e-4);
        // 0.999999 degrees is 59.99994 minutes, which rounds to 60.00, so the encoder must carry
        // into the degrees.
        r = AprsPosition.decode(AprsPosition.encodeUncompressed(55.999999, -37.999999, '/', '>', null));
        assertEquals("минуты, округлённые до 60, переходят в градус", 56.0, r.lat, 1e-6);
        assertEquals(-38.0, r.lon, 1e-6);
        // These are rejected in order: minutes of 60, latitude 91, hemisphere X, 'A' as the symbol
        // table character, and a missing symbol code.
        assertNull(AprsPosition.decode("!4960.00N/07201.75W-"));
        assertNull(AprsPosition.decode("!9103.50N/07201.75W-"));
        assertNull(AprsPosition.decode("!4903.50N/07201.75X-"));
        assertNull(AprsPosition.decode("!4903.50NA07201.75W-"));
        assertNull(AprsPosition.decode("!4903.50N/07201.75W"));

        r = AprsPosition.decodeCompressed(AprsPosition.encodeCompressed(-33.8688, -70.6693, '/', '>', 50, 90, "hi"));
        assertEquals(-33.8688, r.lat, 1e-5);
        assertEquals(-70.6693, r.lon, 1e-5);
        // Compressed speed and course lose precision, so 50 reads back as 48.8 and 90 as 92
        // (course in 4-degree steps), and the tolerances are set to match.
        assertEquals(48.8, r.speedKmh, 0.1);
        assertEquals(92, r.courseDeg, 0);
        assertEquals("hi", r.comment);
        // Replacing the symbol table character after '=' with 'A' checks that it is read back as
        // given; with no speed encoded, the speed is 0.
        r = AprsPosition.decodeCompressed("=A" + AprsPosition.encodeCompressed(10, 20, '/', '>', "").substring(2));
        assertEquals('A', r.symbolTable);
        assertEquals(0, r.speedKmh, 0);
        // A malformed compressed body and a too-short one must both decode to null.
        assertNull(AprsPosition.decodeCompressed("!/5L!  !!!!>  !"));
        assertNull(AprsPosition.decodeCompressed("!/5L!!!!!!"));
    }

    @Test
    public void aprsObjectsItemsAndColor() {
        // The object name is cut to 9 characters, and the alpha byte of the ARGB colour 0xFF3366CC
        // is dropped, leaving 0x3366CC.
        AprsObject.Result o = AprsObject.decode(AprsObject.encode("CAMP-LONG-NAME", -12.5, -45.25, '/', 'C', 0xFF3366CC));
        assertEquals("CAMP-LONG", o.name);
        assertEquals(-12.5, o.lat, 1e-4);
        assertEquals(-45.25, o.lon, 1e-4);
        assertEquals(0x3366CC, o.colorRgb);
        // Rounding carries in both axes, giving exactly 56 and 180.
        o = AprsObject.decode(AprsObject.encode("EDGE", 55.999999, 179.999999, '/', 'C', 0));
        assertEquals(56.0, o.lat, 1e-6);
        assertEquals(180.0, o.lon, 1e-6);
        // In item form the name runs up to '!' and may contain '#'; the colour follows the symbol
        // code.
        o = AprsObject.decode(")AID#2!4903.50N/07201.75WA#FF8800 медпункт");
        assertEquals("AID#2", o.name);
        assertEquals(-72.029167, o.lon, 1e-6);
        assertEquals(0xFF8800, o.colorRgb);
        // An unparsable colour gives 0 without rejecting the object; '_' here is the killed-object
        // marker.
        assertEquals(0, AprsObject.decode(";CAMP     _092345z4903.50N/07201.75WC#GG0000").colorRgb);
        // These decode to null in order: a marker other than '*' or '_', a blank name, a missing
        // symbol code, and an item with no separator.
        assertNull(AprsObject.decode(";CAMP     x092345z4903.50N/07201.75WC"));
        assertNull(AprsObject.decode(";         *092345z4903.50N/07201.75WC"));
        assertNull(AprsObject.decode(";CAMP     *092345z4903.50N/07201.75"));
        assertNull(AprsObject.decode(")NOSEPARATOR"));
    }

    @Test
    public void slotTiming() {
        // Slots are 2 s long: 15 s gives 7 slots (floor of 15 / 2), and a group of 7 needs 14 s.
        assertEquals(7, SlotScheduler.slotsForInterval(15));
        assertEquals(14, SlotScheduler.minIntervalForGroup(7));
        // Arguments are group size, interval in seconds and a 1-based slot. Slot 6 exceeds a group
        // of 5, and a group of 7 needs 14 s, which does not fit in 10 s.
        assertTrue(SlotScheduler.isConfigValid(5, 10, 5));
        assertTrue(!SlotScheduler.isConfigValid(5, 10, 6) && !SlotScheduler.isConfigValid(7, 10, 1));
        // Slot 2 opens 2 s into each 10 s cycle. At 25 950 the 22 000 opening has passed, so the
        // next one is 32 000.
        assertEquals(32_000, SlotScheduler.nextSlotTimeMs(25_950, 10, 2));
        assertEquals(42_000, SlotScheduler.nextSlotTimeMs(31_900, 10, 2));   // ближе 150 мс — следующий цикл
        // For negative times the cycle start is floored: -20 000 + 4 000 = -16 000 is already past
        // -12 000, so the answer is -6 000.
        assertEquals(4_000, SlotScheduler.nextSlotTimeMs(500, 10, 3));
        assertEquals(-10_000 + 4_000, SlotScheduler.nextSlotTimeMs(-12_000, 10, 3));
        // Exactly 150 ms ahead still counts, so only a gap shorter than 150 ms skips to the next
        // cycle.
        assertEquals(150, SlotScheduler.delayUntilNextSlotMs(1_850, 10, 2));
        // An interval of 0 or slot 0 is invalid and gives -1.
        assertEquals(-1, SlotScheduler.delayUntilNextSlotMs(1_000, 0, 1));
        assertEquals(-1, SlotScheduler.nextSlotTimeMs(1_000, 10, 0));
        // Slot 3 covers (3 - 1) × 2 = 4 s to 6 s.
        assertEquals("Интервал 10 с: слотов 5 по 2 с. Выбран слот 3, окно 4.0–6.0 с.", SlotScheduler.describe(5, 10, 3));
    }
}
