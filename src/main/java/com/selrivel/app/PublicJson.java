/*
 * Fetches a JSON object over HTTPS from a fixed list of public hosts only, with six-second
 * timeouts and a 131072-byte cap on the body.
 */
package com.selrivel.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class PublicJson {
    static JSONObject get(String url) throws Exception {
        URL parsed = new URL(url);
        String host = parsed.getHost();
        // Besides HTTPS, the URL may carry no user info, and its host must equal one listed name
        // exactly; subdomains of those hosts are refused.
        if (!parsed.getProtocol().equals("https")
            || parsed.getUserInfo() != null
            || !(host.equals("ipwho.is")
                || host.equals("api.open-meteo.com")
                || host.equals("geocoding-api.open-meteo.com")
                || host.equals("v3.sg.media-imdb.com"))) {
            throw new SecurityException("Untrusted metadata service");
        }
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        try {
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            // Redirects are not followed, so a response cannot lead to a host outside the list. A
            // 3xx response therefore fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) {
                throw new IOException("Metadata unavailable");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before each write, so a body of exactly 131072 bytes is
                    // accepted and one more byte fails.
                    if (output.size() + read > 131072) {
                        throw new IOException("Metadata too large");
                    }
                    output.write(buffer, 0, read);
                }
                // Decodes the body as UTF-8. A body that is not a JSON object makes the JSONObject
                // constructor throw.
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
