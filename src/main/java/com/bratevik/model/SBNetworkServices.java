/*
 * Downloads a URL's body with a plain GET over HttpURLConnection and reads the stream into memory
 * in 4096-byte chunks; the text variant decodes those bytes as UTF-8. sharedInstance creates one
 * instance on first use and returns it after that. Any exception, a malformed URL included, is
 * printed and becomes null, and the connection is disconnected on every path.
 */
package com.bratevik.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the body of a GET request as bytes or text. Each call blocks, so callers run it off the
 * main thread. A failed request or a status other than 200 gives null.
 */
public class SBNetworkServices {

    private static SBNetworkServices sSharedInstance;

    public static SBNetworkServices sharedInstance() {
        if (sSharedInstance == null)
            sSharedInstance = new SBNetworkServices();

        return sSharedInstance;
    }

    public String getStringForURLString(String urlString) {
        byte[] data = getDataForURLString(urlString);

        return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    public byte[] getDataForURLString(String urlString) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            // The status is checked before anything is read, so an error page is never returned: a
            // 404 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            // read returns -1 only at end of stream. Writing just bytesRead bytes keeps a short
            // last read from adding stale buffer bytes. For example, reads of 4096, 4096 and 1808
            // give a 10000-byte array.
            while ((bytesRead = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, bytesRead);
            inputStream.close();

            return outputStream.toByteArray();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
        finally {
            // Still null when new URL or openConnection threw before the assignment.
            if (connection != null)
                connection.disconnect();
        }
    }
}
