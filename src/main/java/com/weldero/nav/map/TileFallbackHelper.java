/*
 * Fetches one tile's bytes from a primary osmdroid online source, falling back to a second source
 * when the first yields nothing, and returns the first non-null result. downloadTile calls
 * trySource in that order. trySource builds the tile URL and performs a GET with the configured
 * timeouts and User-Agent, turning any non-200 status or exception into null. Instances hold only
 * final configuration fields, so one instance can serve several calls.
 */
package com.weldero.nav.map;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Tries primary + fallback tile sources, returns first successful download.
 */
public class TileFallbackHelper {

    private static final String TAG = "TileFallback";
    private static final String USER_AGENT = "WeldeRo/0.9 (Android; tile-fallback)";

    private final OnlineTileSourceBase primary;
    private final OnlineTileSourceBase fallback;
    private final int connectTimeout;
    private final int readTimeout;

    public TileFallbackHelper(OnlineTileSourceBase primary, OnlineTileSourceBase fallback,
                              int connectTimeout, int readTimeout) {
        this.primary = primary;
        this.fallback = fallback;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Shorter form with a 5 s connect timeout and an 8 s read timeout, both in milliseconds as
     * HttpURLConnection takes them.
     */
    public TileFallbackHelper(OnlineTileSourceBase primary, OnlineTileSourceBase fallback) {
        this(primary, fallback, 5000, 8000);
    }

    /**
     * Download a tile with fallback support.
     * @return tile bytes, or null if both sources failed
     */
    public byte[] downloadTile(long mapTileIndex) {
        byte[] data = trySource(primary, mapTileIndex);
        if (data != null) return data;

        // The fallback is reached only when the primary returned null: it failed to connect,
        // answered with a non-200 status, or threw while reading.
        data = trySource(fallback, mapTileIndex);
        if (data != null) return data;

        return null;
    }

    private byte[] trySource(OnlineTileSourceBase source, long mapTileIndex) {
        String url = source.getTileURLString(mapTileIndex);
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            // Redirect and error statuses are not read; control falls through to the final return
            // null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int contentLen = conn.getContentLength();
                // The buffer starts at the Content-Length when it is known, else at 16384 bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLen > 0 ? contentLen : 16384);
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[16384];
                int read;
                while ((read = in.read(buf)) > 0) {
                    baos.write(buf, 0, read);
                }
                in.close();
                return baos.toByteArray();
            }
        } catch (Exception e) {
            // Failure is reported as null
        } finally {
            // Disconnect runs on success, on failure and on the early return alike.
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
