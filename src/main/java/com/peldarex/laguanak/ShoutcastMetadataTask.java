/*
 * Runs on the AsyncTask worker thread. doInBackground fetches the status page, joins its lines and
 * hands the text to parse. TrackInfoTask then delivers the result, or null, on the UI thread.
 */
package com.peldarex.laguanak;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page of a live stream: "/7.html" on the stream's host and port. Its
 * body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle" inside HTML tags. The result is null when the page cannot be fetched or parsed.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String> {
    /**
     * Milliseconds, used both for connecting and for each read.
     */
    private static final int TIMEOUT = 10000;

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // Keeps the protocol, host and port of the stream URL but replaces its path, so a
            // stream at host:8000/stream gives host:8000/7.html. A URL without a port passes -1,
            // which means the protocol's default port.
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Shoutcast servers answer 7.html only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator between them.
                    body.append(line);
                }
            } finally {
                reader.close();
            }

            return parse(body.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Html drops the tags and decodes entities such as &amp; in the song title, which is the last
    // field and may itself hold commas
    private static ShoutcastMetadata parse(String html) {
        // The limit of 7 stops splitting after the sixth comma, so "3,1,10,100,2,128,Song, Part 2"
        // gives the title "Song, Part 2".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        // Fewer than seven fields means the text is not in the expected format.
        if (fields.length < 7) {
            return null;
        }

        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
