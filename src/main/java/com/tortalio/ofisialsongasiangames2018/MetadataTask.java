package com.tortalio.ofisialsongasiangames2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page.
 */
class MetadataTask extends AsyncInfoTask<String, TrackMetadata> {

    /** The server could not be reached, or its page could not be read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page is not a status page. */
    static final int ERROR_BAD_PAGE = -3;

    interface Listener {
        void onMetadata(TrackMetadata track);

        default void onError(String message, int status) {
        }
    }

    private final Listener listener;
    private String errorMessage;
    private int errorStatus;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** The status page of a stream: /7.html on the stream's server. */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(urls[0])).openConnection();
            // SHOUTcast servers answer browsers only with their status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return error("HTTP " + code, ERROR_HTTP);
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        page.write(buffer, 0, count);
                    }
                }
                TrackMetadata metadata = TrackMetadata.parse(page.toString("ISO-8859-1"));
                return metadata != null ? metadata : error("Not a status page", ERROR_BAD_PAGE);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return error(String.valueOf(e.getMessage()), ERROR_CONNECTION);
        }
    }

    private TrackMetadata error(String message, int status) {
        errorMessage = message;
        errorStatus = status;
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (errorStatus != 0) {
            listener.onError(errorMessage, errorStatus);
        }
        listener.onMetadata(metadata);
    }
}
