/*
 * Pairs a font file path with an expiry period and creates the File for that path lazily, on first
 * request.
 */
package com.elrivik.image_editor.font;

import android.text.format.DateUtils;

import java.io.File;

public class FontFile {
    public String path;
    public long expiryMillis;
    public DateLabel source;
    private File cachedFile;

    /**
     * expireInSeconds must be a decimal integer string, or parseLong throws. "3600" gives
     * 3,600,000 ms.
     */
    public FontFile(String path, String expireInSeconds){
        this.path = path;
        this.expiryMillis = Long.parseLong(expireInSeconds) * DateUtils.SECOND_IN_MILLIS;
    }

    public File getCachedFile() {
        if (cachedFile == null)
            cachedFile = new File(path);
        return cachedFile;
    }
}
