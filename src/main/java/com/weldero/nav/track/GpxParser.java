/*
 * Reads GPX XML into GpxData, turning each trk into a track, each non-empty rte into a one-segment
 * track, and each wpt into a standalone waypoint. parse(InputStream) walks pull-parser events with
 * flags for which element is open plus the name of the last opened tag; a point is created from
 * its lat/lon attributes at the start tag, filled from child text, and attached to its segment,
 * route or waypoint list at the end tag. After the walk, each track's distance, climb and point
 * count are computed. simplify() is separate from parsing and reduces GeoPoint lists with
 * Douglas-Peucker.
 */
package com.weldero.nav.track;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * GpxParser — парсер GPX-файлов.
 *
 * Использует org.xmlpull.v1.XmlPullParser (встроен в Android).
 *
 * GPX-файл содержит:
 *   • trk — треки (последовательность точек)
 *   • wpt — путевые точки (маркеры)
 *   • rte — маршруты (секвенция точек)
 *
 * Поддерживаемые поля точки:
 *   • lat/lon (атрибуты)
 *   • ele (высота)
 *   • name, desc, time, sym
 */
public class GpxParser {

    private static final String TAG = "GpxParser";

    // ═══════════════════════════════════════════════════════════
    //  Результаты парсинга
    // ═══════════════════════════════════════════════════════════

    /** Точка GPX с полными свойствами */
    public static class GpxWaypoint {
        /**
         * Stay 0 when the attribute is missing or cannot be parsed.
         */
        public double lat;
        public double lon;
        /**
         * Stays 0 without a parsable ele, which computeStats treats as a real height.
         */
        public double elevation = 0;
        public String name;
        public String description;
        public String time;
        public String symbol;
    }

    /** Сегмент трекового следа */
    public static class GpxTrackSegment {
        public List<GpxWaypoint> points = new ArrayList<>();
    }

    /** Трек (одна или несколько сегментов) */
    public static class GpxTrack {
        public String name = "";
        public List<GpxTrackSegment> segments = new ArrayList<>();
        /**
         * Zero until computeStats() runs; parse() runs it for every track it returns.
         */
        public double distanceKm = 0;
        public double elevGain = 0;
        public int pointCount = 0;

        /** Рассчитать статистику */
        public void computeStats() {
            // Distance sums the haversine distance between neighbours within each segment only, so
            // the gap between segments is never counted; gain adds only rises, e.g. heights 100,
            // 120, 110, 130 give 20 + 20 = 40.
            double dist = 0, gain = 0;
            int totalPts = 0;
            for (GpxTrackSegment seg : segments) {
                totalPts += seg.points.size();
                for (int i = 1; i < seg.points.size(); i++) {
                    GpxWaypoint p1 = seg.points.get(i - 1);
                    GpxWaypoint p2 = seg.points.get(i);
                    dist += haversine(p1.lat, p1.lon, p2.lat, p2.lon);
                    if (p2.elevation > p1.elevation) {
                        gain += (p2.elevation - p1.elevation);
                    }
                }
            }
            distanceKm = dist;
            elevGain = gain;
            pointCount = totalPts;
        }

        /** Собрать все точки из всех сегментов */
        public List<GpxWaypoint> getAllPoints() {
            // A new list on each call holding the same point objects the segments hold.
            List<GpxWaypoint> all = new ArrayList<>();
            for (GpxTrackSegment seg : segments) {
                all.addAll(seg.points);
            }
            return all;
        }
    }

    /** Результат парсинга GPX-файла */
    public static class GpxData {
        /**
         * Starts as the default name and is replaced by text from a name inside metadata.
         */
        public String name = "";
        public List<GpxTrack> tracks = new ArrayList<>();
        public List<GpxWaypoint> waypoints = new ArrayList<>();
    }

    // ═══════════════════════════════════════════════════════════
    //  Парсинг
    // ═══════════════════════════════════════════════════════════

    /**
     * Распарсить GPX-файл.
     * @param file GPX-файл
     * @return GpxData или null при ошибке
     */
    public static GpxData parse(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Only a lowercase ".gpx" suffix is stripped, so "Walk.GPX" keeps its extension in the
            // default name.
            return parse(fis, file.getName().replaceAll("\\.gpx$", ""));
        } catch (Exception e) {
            // Open or read failures are logged and give null, the same result as a parse failure
            // inside.
            Log.e(TAG, "Failed to parse GPX: " + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * Распарсить GPX из потока данных.
     */
    public static GpxData parse(InputStream is, String defaultName) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Element names are compared as written, so prefixed names would not match the plain
            // ones below.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");

            GpxData result = new GpxData();
            result.name = defaultName;

            GpxTrack currentTrack     = null;
            GpxTrackSegment currentSeg = null;
            GpxWaypoint currentPt     = null;
            // trkseg counts only inside trk, trkpt only inside trkseg and rtept only inside rte;
            // the same tags elsewhere are ignored.
            boolean inTrk = false, inTrkSeg = false, inTrkPt = false;
            boolean inWpt = false, inRte = false, inRtePt = false;
            boolean inMetadata = false;
            // Cleared at every end tag, so text after a child closes is not credited to that
            // child.
            String currentTag = null;
            List<GpxWaypoint> currentRtePts = null;
            String currentRteName = null;

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Lowercased so matching ignores case.
                        String tag = parser.getName().toLowerCase();
                        currentTag = tag;

                        // Tags such as ele or name change nothing here but still set currentTag
                        // for the text that follows.
                        if ("metadata".equals(tag))    { inMetadata = true; }
                        else if ("trk".equals(tag))    { inTrk = true; currentTrack = new GpxTrack(); }
                        else if ("trkseg".equals(tag) && inTrk) { inTrkSeg = true; currentSeg = new GpxTrackSegment(); }
                        else if ("trkpt".equals(tag) && inTrkSeg) { inTrkPt = true; currentPt = parsePointAttributes(parser); }
                        else if ("rte".equals(tag))    { inRte = true; currentRtePts = new ArrayList<>(); currentRteName = null; }
                        else if ("rtept".equals(tag) && inRte) { inRtePt = true; currentPt = parsePointAttributes(parser); }
                        else if ("wpt".equals(tag))    { inWpt = true; currentPt = parsePointAttributes(parser); }
                        break;

                    case XmlPullParser.TEXT:
                        String text = parser.getText().trim();
                        // Whitespace between elements is skipped.
                        if (text.isEmpty()) break;

                        // Order matters: point text is checked before track and route names, so a
                        // name inside a point goes to the point.
                        if (inMetadata && "name".equals(currentTag)) {
                            result.name = text;
                        } else if (inTrkPt && currentPt != null) {
                            applyPointText(currentPt, currentTag, text);
                        } else if (inRtePt && currentPt != null) {
                            applyPointText(currentPt, currentTag, text);
                        } else if (inWpt && currentPt != null) {
                            applyPointText(currentPt, currentTag, text);
                        } else if (inTrk && !inTrkSeg && "name".equals(currentTag) && currentTrack != null) {
                            currentTrack.name = text;
                        } else if (inRte && !inRtePt && "name".equals(currentTag)) {
                            currentRteName = text;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String endTag = parser.getName().toLowerCase();
                        currentTag = null;

                        if ("metadata".equals(endTag))   { inMetadata = false; }
                        else if ("trkpt".equals(endTag)) {
                            // Points outside an open segment are dropped.
                            if (currentSeg != null && currentPt != null)
                                currentSeg.points.add(currentPt);
                            currentPt = null; inTrkPt = false;
                        }
                        else if ("trkseg".equals(endTag)) {
                            if (currentTrack != null && currentSeg != null)
                                currentTrack.segments.add(currentSeg);
                            currentSeg = null; inTrkSeg = false;
                        }
                        else if ("trk".equals(endTag)) {
                            if (currentTrack != null) {
                                // The name starts as "", so an unnamed track gets the default
                                // name.
                                if (currentTrack.name == null || currentTrack.name.isEmpty())
                                    currentTrack.name = defaultName;
                                result.tracks.add(currentTrack);
                            }
                            currentTrack = null; inTrk = false;
                        }
                        else if ("rtept".equals(endTag)) {
                            if (currentRtePts != null && currentPt != null)
                                currentRtePts.add(currentPt);
                            currentPt = null; inRtePt = false;
                        }
                        else if ("rte".equals(endTag)) {
                            // A route with no points yields no track.
                            if (currentRtePts != null && !currentRtePts.isEmpty()) {
                                // Конвертируем rte в трек для единообразия
                                GpxTrack rteTrack = new GpxTrack();
                                rteTrack.name = currentRteName != null ? currentRteName : defaultName;
                                GpxTrackSegment seg = new GpxTrackSegment();
                                seg.points.addAll(currentRtePts);
                                rteTrack.segments.add(seg);
                                result.tracks.add(rteTrack);
                            }
                            currentRtePts = null; inRte = false;
                        }
                        else if ("wpt".equals(endTag)) {
                            if (currentPt != null) result.waypoints.add(currentPt);
                            currentPt = null; inWpt = false;
                        }
                        break;
                }
                // Advances to the next event; END_DOCUMENT ends the loop.
                eventType = parser.next();
            }

            // Рассчитать статистику
            for (GpxTrack t : result.tracks) t.computeStats();

            Log.i(TAG, "Parsed GPX: " + result.tracks.size() + " tracks, "
                    + result.waypoints.size() + " waypoints");
            return result;

        } catch (Exception e) {
            // Malformed XML discards everything read so far and gives null.
            Log.e(TAG, "GPX parse error", e);
            return null;
        }
    }

    /**
     * If lat parses and lon does not, lat is kept and lon stays 0.
     */
    private static GpxWaypoint parsePointAttributes(XmlPullParser parser) {
        GpxWaypoint wp = new GpxWaypoint();
        try {
            String latStr = parser.getAttributeValue(null, "lat");
            String lonStr = parser.getAttributeValue(null, "lon");
            if (latStr != null) wp.lat = Double.parseDouble(latStr);
            if (lonStr != null) wp.lon = Double.parseDouble(lonStr);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid lat/lon in GPX point");
        }
        return wp;
    }

    private static void applyPointText(GpxWaypoint wp, String tag, String text) {
        // Text with no open tag, unknown tags and unparsable ele values leave the point unchanged.
        if (tag == null) return;
        switch (tag) {
            case "ele":  try { wp.elevation = Double.parseDouble(text); } catch (NumberFormatException ignore) {} break;
            case "name": wp.name = text; break;
            case "desc": wp.description = text; break;
            case "time": wp.time = text; break;
            case "sym":  wp.symbol = text; break;
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Упрощение трека (Douglas-Peucker)
    // ═══════════════════════════════════════════════════════════

    /**
     * Упростить трек по алгоритму Douglas-Peucker.
     * @param points  список точек
     * @param epsilon допуск в градусах
     * @return упрощённый список точек
     */
    public static List<GeoPoint> simplify(List<GeoPoint> points, double epsilon) {
        // Fewer than three points (or null) come back as the same list object, not a copy.
        if (points == null || points.size() < 3) return points;

        double maxDist = 0;
        int maxIdx = 0;
        GeoPoint first = points.get(0);
        GeoPoint last  = points.get(points.size() - 1);

        // Finds the interior point farthest from the segment joining the first and last points.
        for (int i = 1; i < points.size() - 1; i++) {
            double d = perpendicularDistance(points.get(i), first, last);
            if (d > maxDist) { maxDist = d; maxIdx = i; }
        }

        // Both halves share the farthest point, so the left half drops its last element when
        // merged; for A..E split at C, left gives A..C and right C..E, joined as A..C..E without a
        // second C.
        if (maxDist > epsilon) {
            List<GeoPoint> left  = simplify(points.subList(0, maxIdx + 1), epsilon);
            List<GeoPoint> right = simplify(points.subList(maxIdx, points.size()), epsilon);
            List<GeoPoint> result = new ArrayList<>(left.size() + right.size() - 1);
            result.addAll(left.subList(0, left.size() - 1));
            result.addAll(right);
            return result;
        } else {
            // All interior points lie within epsilon, so only the endpoints remain.
            List<GeoPoint> result = new ArrayList<>(2);
            result.add(first);
            result.add(last);
            return result;
        }
    }

    /**
     * Treats longitude and latitude as flat x and y, so the result and epsilon are in degrees and
     * a degree of longitude weighs the same as one of latitude.
     */
    private static double perpendicularDistance(GeoPoint pt, GeoPoint lineA, GeoPoint lineB) {
        double x0 = pt.getLongitude();
        double y0 = pt.getLatitude();
        double x1 = lineA.getLongitude();
        double y1 = lineA.getLatitude();
        double x2 = lineB.getLongitude();
        double y2 = lineB.getLatitude();

        double dx = x2 - x1;
        double dy = y2 - y1;
        double lenSq = dx * dx + dy * dy;

        // Coincident endpoints: the distance to that single point.
        if (lenSq == 0) {
            return Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
        }

        // The projection is clamped to the segment, so distance is to its nearest point, not the
        // endless line: for A(0,0), B(2,0) and point (3,1), t = 6/4 = 1.5 becomes 1, giving B and
        // a distance of about 1.414.
        double t = ((x0 - x1) * dx + (y0 - y1) * dy) / lenSq;
        t = Math.max(0, Math.min(1, t));

        double px = x1 + t * dx;
        double py = y1 + t * dy;
        return Math.sqrt((x0 - px) * (x0 - px) + (y0 - py) * (y0 - py));
    }

    // ═══════════════════════════════════════════════════════════
    //  Утилиты
    // ═══════════════════════════════════════════════════════════

    /** Расстояние по формуле Гаверсина (км) */
    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in kilometres, so results are in km.
        final double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians; one degree of latitude apart gives about 111.19 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
