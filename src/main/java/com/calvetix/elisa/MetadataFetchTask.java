package com.calvetix.elisa;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast (v1) server for its status page, {@code /7.html} on the stream's
 * host and port, and hands the parsed {@link TrackMetadata} to the listener on the main thread.
 * On a failure the listener first gets {@code onStatus(streamUrl, code)} and then
 * {@code onResult(TrackMetadata.empty())}, so the screen's progress dialog always ends. A
 * cancelled task calls nothing.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    private static final int STATUS_NETWORK_ERROR = -1;
    private static final int STATUS_BAD_PAGE = -3;
    /**
     * Applies to the connect and to each read separately.
     */
    private static final int TIMEOUT_MS = 10000;
    // The page is one short line; a server that sends a stream instead is not read to its end.
    private static final int MAX_PAGE_CHARS = 8192;

    private final MediaLookup.MediaListener listener;
    // Set in the background, read in onPostExecute.
    private String streamUrl;
    /**
     * 0 means success; onPostExecute calls onStatus only for a non-zero code.
     */
    private int status;

    public MetadataFetchTask(MediaLookup.MediaListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            page = readStatusPage(streamUrl);
        } catch (IOException e) {
            status = STATUS_NETWORK_ERROR;
            return TrackMetadata.empty();
        }
        TrackMetadata result = parse(page);
        if (result == null) {
            status = STATUS_BAD_PAGE;
            return TrackMetadata.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (status != 0) {
            listener.onStatus(streamUrl, status);
        }
        // Not reached for a cancelled task, because AsyncTask calls onCancelled instead.
        listener.onResult(result);
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // Shoutcast v1 answers a client that does not look like a browser with the audio
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Elisa)");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getInputStream throws for an HTTP error status
            InputStream in = connection.getInputStream();
            try {
                // The page is decoded as UTF-8.
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so up to 1023 extra chars can come in:
                // 8000 read so far plus a full 1024 gives 9024.
                while (text.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page body is "current,status,peak,max,unique,bitrate,song title" inside html tags; the
     * song title may itself hold commas. Returns null for anything else.
     */
    private static TrackMetadata parse(String page) {
        // Limit 7 keeps the commas in the title. "<body>1,1,5,100,3,128,A, B</body>" gives title
        // "A, B". Exactly 6 fields give title "", fewer give null.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
