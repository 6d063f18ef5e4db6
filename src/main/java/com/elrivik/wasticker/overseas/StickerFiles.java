package com.elrivik.wasticker.overseas;

import android.content.Context;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the sticker image files in a pack's folder. It reads the disk, so callers run it off the
 * UI thread.
 */
public class StickerFiles {

    /**
     * The .webp files of STICKER_PACKS/identifier, sorted by name; empty when the folder is
     * missing.
     */
    public static List<File> findFiles(Context context, String identifier) {
        List<File> stickerFiles = new ArrayList<>();
        File[] files = new File(FileSystem.getStickerPacksDirectory(), identifier).listFiles();
        // listFiles gives null when the folder is missing, is not a folder or cannot be read.
        if (files == null) {
            return stickerFiles;
        }
        // Files sort by path text, not by number: 1003.webp comes before 999.webp.
        Arrays.sort(files);
        for (File file : files) {
            // The extension is matched in any case, so .WEBP counts too.
            if (file.isFile() && Utils.getFileExtension(file).equalsIgnoreCase("webp")) {
                stickerFiles.add(file);
            }
        }
        return stickerFiles;
    }
}
