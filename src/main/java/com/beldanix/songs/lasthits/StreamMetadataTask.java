/*
 * Fetches a SHOUTcast server's 7.html status page in doInBackground, using only the host and port
 * of the stream URI, and turns its comma-separated body into a TrackResult through parse. Failures
 * are not thrown: doInBackground returns null and leaves a reason in errorCode. onPostExecute then
 * reports the URI and that code through onTrackError and hands TrackResult.empty() to
 * onTrackResult. The callback thus reaches onTrackResult on failure as well as on success.
 */
package com.beldanix.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast status page, /7.html, of a live stream's server, executed with the stream URI.
 */
public class StreamMetadataTask extends MetadataTask<String, TrackResult> {

    public interface ResultCallback {
        void onTrackError(String error, int errorCode);
        void onTrackResult(TrackResult result);
    }

    /** The page cannot be read or parsed. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server does not answer. */
    static final int ERROR_NO_ANSWER = -3;

    /**
     * The reluctant .*? stops at the first closing body tag. DOTALL lets the body span lines, and
     * CASE_INSENSITIVE also accepts <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultCallback callback;
    /**
     * uri and errorCode are written on the background thread and read in onPostExecute.
     */
    private String uri;
    private int errorCode;

    public StreamMetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast sends the status page, not the audio, to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any failure to connect, not only a timeout, counts as no answer.
            try {
                connection.connect();
            } catch (IOException e) {
                errorCode = ERROR_NO_ANSWER;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            // The page is decoded as UTF-8 whatever charset the server declares.
            TrackResult result = parse(page.toString("UTF-8"));
            if (result == null) errorCode = ERROR_BAD_PAGE;
            return result;
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_NO_ANSWER;
        } catch (IOException e) {
            errorCode = ERROR_BAD_PAGE;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * The body of 7.html is "current,status,peak,max,unique,bitrate,song title"; the title may hold
     * commas. Null when the page is not of that form.
     */
    static TrackResult parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) return null;
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,Artist, Song" gives
        // fields[6] = "Artist, Song". Exactly six fields mean a page with no title.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 6) return null;
        TrackResult result = new TrackResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is not trimmed on its own, unlike the numbers; only the body as a whole was
        // trimmed.
        result.songTitle = fields.length > 6 ? fields[6] : "";
        return result;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // On failure the callback receives the stream URI in the error-text argument, followed by
        // the shared empty result.
        if (result == null) {
            callback.onTrackError(uri, errorCode);
            result = TrackResult.empty();
        }
        callback.onTrackResult(result);
    }
}
