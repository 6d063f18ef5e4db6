package com.elrivik.boilerplate.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches remote images; callers keep the result on disk themselves (clip-art thumbnails, pattern
 * originals).
 */
public class BitmapCache {

    /**
     * Blocking: downloads the image at url and decodes it. Returns null when the reply is not a
     * decodable image; a failed connection or a non-200 reply throws IOException.
     */
    public static Bitmap loadBitmap(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each limit applies per step; a slow but steady download can take longer than 30 s in
        // all.
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        try {
            // Connects here; connection failures leave as IOException.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Error code : " + responseCode + " for " + url);
            }
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } finally {
            // Disconnects even when the status check throws.
            connection.disconnect();
        }
    }
}
