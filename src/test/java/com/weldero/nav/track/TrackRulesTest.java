/*
 * Exercises the track package against real files and preferences in a Robolectric application
 * context. GpxParser turns GPX text or files into tracks, segments, routes and waypoints with
 * distance, climb and point totals, and simplify thins point lists. TrackFileManager imports,
 * moves, renames and groups track files under a private root and merges that root with a public
 * one when scanning. WaypointManager keeps user points in shared preferences, so each persistence
 * check builds a second manager to read back what the first one wrote.
 */
package com.weldero.nav.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Правила track/: разбор GPX и упрощение, файлы треков, хранение точек. */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

    /**
     * The application context supplies the cache directory for stray files, the context for both
     * managers, and the shared preferences that waypoint loading reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The second argument is the fallback name; a track without its own name or any metadata name
     * ends up called "файл" in the first test.
     */
    private static GpxParser.GpxData parse(String xml) {
        return GpxParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "файл");
    }

    /**
     * Doubles are concatenated as Java prints them, so pt("trkpt", 1, 0, "") yields <trkpt
     * lat="1.0" lon="0.0"></trkpt>.
     */
    private static String pt(String tag, double lat, double lon, String inner) {
        return "<" + tag + " lat=\"" + lat + "\" lon=\"" + lon + "\">" + inner + "</" + tag + ">";
    }

    /**
     * The fixture mixes a two-segment track whose second segment uses upper-case tags, an
     * elevation that is not a number, an unnamed track, a named route, an empty route and one
     * fully described waypoint.
     */
    @Test
    public void gpxTracksSegmentsRoutesWaypoints() {
        GpxParser.GpxData d = parse("<gpx><metadata><name>Поездка</name></metadata>"
                + "<trk><name>Трек</name><trkseg>" + pt("trkpt", 0, 0, "<ele>100</ele><name>старт</name>")
                + pt("trkpt", 1, 0, "<ele>120</ele>") + pt("trkpt", 2, 0, "<ele>110</ele>") + "</trkseg>"
                + "<TRKSEG>" + pt("TRKPT", 10, 0, "<ele>130</ele>") + pt("trkpt", 11, 0, "<ele>x</ele>") + "</TRKSEG></trk>"
                + "<trk><trkseg>" + pt("trkpt", 5, 5, "") + "</trkseg></trk>"
                + "<rte><name>Маршрут</name>" + pt("rtept", 3, 3, "") + pt("rtept", 4, 4, "") + "</rte><rte></rte>"
                + pt("wpt", 55.5, 37.5, "<name>Колодец</name><desc>вода</desc><sym>Flag</sym><time>t</time>") + "</gpx>");

        assertEquals("Поездка", d.name);
        // Both trk elements and the named rte count, but the empty rte adds no track, so the total
        // is 3 rather than 4.
        assertEquals(3, d.tracks.size());
        GpxParser.GpxTrack t = d.tracks.get(0);
        assertEquals("Трек", t.name);
        assertEquals(2, t.segments.size());
        assertEquals("старт", t.segments.get(0).points.get(0).name);
        // Five points is the sum over both segments, 3 + 2; the upper-case TRKPT is counted like
        // the others.
        assertEquals(5, t.pointCount);
        // Worked: the first segment runs from latitude 0 to 2 and the second from 10 to 11, so 2 +
        // 1 = 3 degrees at about 111.19 km each; the 8-degree jump from 2 to 10 would add roughly
        // 890 km if it were counted.
        assertEquals(3 * 111.19, t.distanceKm, 0.05); // разрыв между сегментами не считается
        // Only the 100 to 120 rise counts; the 110 to 130 step across the segment break would make
        // the total 40 if the break were ignored.
        assertEquals(20, t.elevGain, 1e-9);           // только подъёмы; «x» оставляет 0
        assertEquals(5, t.getAllPoints().size());
        // The unnamed second track takes the fallback name given to parse.
        assertEquals("файл", d.tracks.get(1).name);
        // A route becomes a track named from its own name element, with its rtept points in a
        // single segment.
        assertEquals("Маршрут", d.tracks.get(2).name);
        assertEquals(2, d.tracks.get(2).segments.get(0).points.size());

        GpxParser.GpxWaypoint w = d.waypoints.get(0);
        // The name, desc, sym and time children fill the waypoint's name, description, symbol and
        // time in that order.
        assertEquals(Arrays.asList("Колодец", "вода", "Flag", "t"), Arrays.asList(w.name, w.description, w.symbol, w.time));
        assertEquals(55.5, w.lat, 0);
        assertEquals(37.5, w.lon, 0);
    }

    @Test
    public void gpxBadInput() throws Exception {
        // Unbalanced tags, plain text and a missing file all give null instead of a partial result
        // or an exception.
        assertNull(parse("<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"></trk>"));
        assertNull(parse("не xml"));
        assertNull(GpxParser.parse(new File(app.getCacheDir(), "нет.gpx")));

        // A bad latitude and a missing latitude behave differently: the first leaves the longitude
        // at 0, while the second still reads lon 8.
        GpxParser.GpxData d = parse("<gpx><wpt lat=\"abc\" lon=\"7\"/><wpt lon=\"8\"/></gpx>");
        assertEquals(0, d.waypoints.get(0).lon, 0); // после неверной широты долгота не читается
        assertEquals(8, d.waypoints.get(1).lon, 0);
        // An empty gpx root is valid and gives an empty track list, not null.
        assertEquals(0, parse("<gpx/>").tracks.size());

        // When parsing from a file, a track without a name takes the file name minus its
        // extension.
        File f = new File(app.getCacheDir(), "поход.gpx");
        Files.write(f.toPath(), "<gpx><trk><trkseg/></trk></gpx>".getBytes(StandardCharsets.UTF_8));
        assertEquals("поход", GpxParser.parse(f).tracks.get(0).name);
    }

    @Test
    public void simplify() {
        // Lists of two points come back as the very same instance, and null passes through as
        // null.
        List<GeoPoint> two = new ArrayList<>(Arrays.asList(new GeoPoint(0.0, 0.0), new GeoPoint(1.0, 1.0)));
        assertSame(two, GpxParser.simplify(two, 0.1));
        assertNull(GpxParser.simplify(null, 0.1));

        // Eleven points spaced 0.1 apart on latitude 0 lie on one line, so only the first and last
        // survive.
        List<GeoPoint> line = new ArrayList<>();
        for (int i = 0; i <= 10; i++) line.add(new GeoPoint(0.0, i * 0.1));
        assertEquals(Arrays.asList(line.get(0), line.get(10)), GpxParser.simplify(line, 0.001));

        // The point at lat 1.0 sits far off the straight line and is kept together with its
        // neighbours, while the point only 0.001 off the line falls under the 0.01 tolerance and
        // is dropped.
        List<GeoPoint> spike = Arrays.asList(new GeoPoint(0.0, 0.0), new GeoPoint(0.0, 1.0), new GeoPoint(1.0, 2.0),
                new GeoPoint(0.0, 3.0), new GeoPoint(0.001, 4.0), new GeoPoint(0.0, 5.0));
        assertEquals(Arrays.asList(spike.get(0), spike.get(1), spike.get(2), spike.get(3), spike.get(5)),
                GpxParser.simplify(spike, 0.01));
        // With tolerance 2 even the spike, at distance 1 from the end-to-end line, lies inside it,
        // so only the endpoints remain.
        assertEquals(Arrays.asList(spike.get(0), spike.get(5)), GpxParser.simplify(spike, 2));

        // First and last points are identical here, so the test checks that a closed loop keeps
        // its farthest point, index 2, and drops index 1.
        List<GeoPoint> loop = Arrays.asList(new GeoPoint(0.0, 0.0), new GeoPoint(0.0, 1.0),
                new GeoPoint(0.0, 2.0), new GeoPoint(0.0, 0.0));
        assertEquals(Arrays.asList(loop.get(0), loop.get(2), loop.get(3)), GpxParser.simplify(loop, 0.5));
    }

    /**
     * Parent folders are created first, and the modification time is set explicitly so scan sees
     * fixed times instead of the time of writing.
     */
    private static File gpx(File f, long modified) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        f.setLastModified(modified);
        return f;
    }

    /**
     * Every import writes the same minimal document, so each case differs only in the requested
     * name and folder.
     */
    private static File importText(TrackFileManager m, String name, String folder) {
        return m.importGpx(new ByteArrayInputStream("<gpx/>".getBytes(StandardCharsets.UTF_8)), name, folder);
    }

    @Test
    public void importNameClashes() throws Exception {
        TrackFileManager m = new TrackFileManager(app);
        File root = m.getTracksRoot();
        // A missing .gpx extension is appended and the file lands directly in the tracks root.
        assertEquals(new File(root, "ride.gpx"), importText(m, "ride", ""));
        // A null folder acts like the empty one, the existing .gpx is not doubled, and the clash
        // gets the suffix " (1)".
        assertEquals(new File(root, "ride (1).gpx"), importText(m, "ride.gpx", null));
        assertEquals(new File(root, "ride (2).gpx"), importText(m, "ride", ""));
        // An upper-case extension is kept as given rather than gaining a second .gpx.
        assertEquals(new File(root, "A.GPX"), importText(m, "A.GPX", ""));
        // Nested folders are created on demand, and the imported bytes are copied unchanged.
        assertEquals(new File(root, "Trips/2023/ride.gpx"), importText(m, "ride", "Trips/2023"));
        assertEquals("<gpx/>", new String(Files.readAllBytes(new File(root, "Trips/2023/ride.gpx").toPath())));
        // A ".." in either the folder or the name is refused with null, and nothing appears beside
        // the root.
        assertNull(importText(m, "x", "../out"));
        assertNull(importText(m, "../../x", ""));
        assertFalse(new File(root.getParentFile(), "out").exists());
    }

    @Test
    public void moveRenameAndFolders() throws Exception {
        TrackFileManager m = new TrackFileManager(app);
        File root = m.getTracksRoot();
        File a = gpx(new File(root, "a.gpx"), 1000);
        File b = gpx(new File(root, "b.gpx"), 1000);

        File moved = new File(root, "Новая/Глубже/a.gpx");
        // Moving into folders that do not exist yet succeeds, so moveTrack creates the
        // intermediate directories.
        assertTrue(m.moveTrack(a, moved));
        assertFalse(a.exists());
        // An occupied target makes the move fail and leaves the source where it was.
        assertFalse(m.moveTrack(b, moved)); // цель занята
        assertTrue(b.exists());

        // The name "a" is free again because a.gpx was moved away, and ".gpx" is appended to the
        // new name.
        assertTrue(m.renameTrack(b, "a"));
        assertTrue(new File(root, "a.gpx").exists());
        gpx(new File(root, "c.gpx"), 1000);
        // Renaming to a name that is already taken fails whether or not the extension is written.
        assertFalse(m.renameTrack(new File(root, "c.gpx"), "a.gpx"));
        assertTrue(m.renameTrack(new File(root, "c.gpx"), "d"));
        assertTrue(new File(root, "d.gpx").exists());

        // Creating a folder that already exists returns the same folder instead of failing.
        File folder = m.createFolder(root, "Папка");
        assertEquals(folder, m.createFolder(root, "Папка"));
        // "Новая" already exists because of the earlier move, so renaming onto it is refused.
        assertFalse(m.renameFolder(folder, "Новая"));
        assertTrue(m.renameFolder(folder, "Другая"));
        // Deleting a folder also removes its subfolders and the track moved into them.
        assertTrue(m.deleteFolder(new File(root, "Новая")));
        assertFalse(moved.exists());
    }

    @Test
    public void scanMergesRoots() throws Exception {
        // Both roots are filled with colliding names that differ only in case, a .txt file to
        // skip, and folders on each side, so the checks cover merging, priority and filtering.
        TrackFileManager m = new TrackFileManager(app);
        File priv = m.getTracksRoot();
        File pub = m.getPublicTracksRoot();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "WeldeRo/Tracks"), pub);
        gpx(new File(priv, "старый.gpx"), 1000);
        gpx(new File(priv, "Новый.GPX"), 3000);
        gpx(new File(priv, "Общая/свой.gpx"), 1000);
        gpx(new File(priv, "б/x.gpx"), 1000);
        Files.write(new File(priv, "заметка.txt").toPath(), new byte[1]);
        // The private "Новый.GPX" and the public "новый.gpx" collide case-insensitively, and the
        // extension match ignores case.
        gpx(new File(pub, "новый.gpx"), 9000);   // совпадает с частным — частный побеждает
        gpx(new File(pub, "общий.gpx"), 2000);
        gpx(new File(pub, "общая/чужой.gpx"), 1000);
        gpx(new File(pub, "А/y.gpx"), 1000);

        TrackFileManager.TrackFolder root = m.scan();
        List<String> tracks = new ArrayList<>();
        for (TrackFileManager.TrackEntry t : root.tracks) tracks.add(t.name);
        // Root tracks: the private "старый" and "Новый" plus the public "общий", with the
        // duplicate dropped and the .txt file ignored.
        assertEquals(Arrays.asList("Новый", "общий", "старый"), tracks);
        assertEquals(priv, root.tracks.get(0).file.getParentFile());
        List<String> folders = new ArrayList<>();
        for (TrackFileManager.TrackFolder f : root.subfolders) folders.add(f.name);
        // "Общая" and "общая" merge into one folder; the order А, б, Общая is case-insensitive,
        // since plain code-point order would put the capital О before б.
        assertEquals(Arrays.asList("А", "б", "Общая"), folders);
        assertEquals(2, root.subfolders.get(2).tracks.size());
        assertEquals("б", root.subfolders.get(1).relativePath);
        // Seven is counted recursively: 3 in the root, 1 in А, 1 in б and 2 in the merged Общая.
        assertEquals(7, root.getTotalTrackCount());
    }

    @Test
    public void waypointPersistence() throws Exception {
        WaypointManager wm = new WaypointManager(app);
        // An empty name is replaced by a numbered default, here "Точка 1" for the first point.
        WaypointManager.UserWaypoint a = wm.addWaypoint(55.1, 37.1, "", WaypointManager.COLORS[1], null);
        assertEquals("Точка 1", a.name);
        // The pause separates the first point's creation from the imports, and the test expects
        // ids to grow in creation order.
        Thread.sleep(2);
        WaypointManager.UserWaypoint b = wm.importWaypoint(55.2, 37.2, "Мост", null, "Река");
        WaypointManager.UserWaypoint c = wm.importWaypoint(55.3, 37.3, null, "д", "Лес");
        assertTrue(c.id > b.id);
        // An import without a colour argument gets the first palette colour.
        assertEquals(WaypointManager.COLORS[0], c.color);
        wm.importWaypoint(55.4, 37.4, "ещё", null, "Река");
        // A null name leaves the name as it was while the colour and description change; the call
        // with id -1 matches nothing and must not throw.
        wm.updateWaypoint(a.id, null, WaypointManager.COLORS[2], "описание");
        wm.updateWaypoint(-1, "никто", 0, null);
        // Moving to a null folder stores an empty folder string, as the reload below shows.
        wm.moveToFolder(a.id, null);
        wm.moveToFolder(b.id, "Лес");
        wm.removeWaypoint(c.id);

        WaypointManager again = new WaypointManager(app);
        // Three points remain after reloading: a, b and the second "Река" import; c was removed.
        assertEquals(3, again.getWaypoints().size());
        WaypointManager.UserWaypoint a2 = again.findById(a.id);
        assertEquals(Arrays.asList("Точка 1", "описание", ""), Arrays.asList(a2.name, a2.description, a2.folder));
        assertEquals(WaypointManager.COLORS[2], a2.color);
        assertEquals(55.1, a2.lat, 0);
        assertEquals(a.createdAt, a2.createdAt);
        assertNull(again.findById(c.id));
        // The folders come back without duplicates and sorted: "Лес" from b and "Река" from the
        // last import, while a has none.
        assertEquals(Arrays.asList("Лес", "Река"), again.getFolders());
        assertEquals(WaypointManager.COLORS.length, WaypointManager.COLOR_NAMES.length);

        // The entries are written straight into preferences so that loading sees an entry without
        // lat, placed between two valid ones.
        app.getSharedPreferences("weldero_waypoints", 0).edit().putString("waypoints_json",
                "[{\"id\":1,\"lat\":1,\"lon\":2,\"name\":\"ок\",\"color\":5,\"createdAt\":3},"
                        + "{\"id\":2,\"lon\":2,\"name\":\"без широты\",\"color\":5,\"createdAt\":3},"
                        + "{\"id\":3,\"lat\":1,\"lon\":2,\"name\":\"после\",\"color\":5,\"createdAt\":3}]").apply();
        List<WaypointManager.UserWaypoint> loaded = new WaypointManager(app).getWaypoints();
        // Loading stops at the first broken entry, so the valid entry after it is lost as well and
        // only "ок" remains.
        assertEquals(1, loaded.size());
        // Missing description and folder fields load as empty strings, not null.
        assertEquals(Arrays.asList("ок", "", ""), Arrays.asList(loaded.get(0).name, loaded.get(0).description, loaded.get(0).folder));
        app.getSharedPreferences("weldero_waypoints", 0).edit().putString("waypoints_json", "{испорчено").apply();
        // Unparseable JSON yields an empty list instead of an exception.
        assertTrue(new WaypointManager(app).getWaypoints().isEmpty());
    }
}
