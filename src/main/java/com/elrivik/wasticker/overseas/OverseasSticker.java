package com.elrivik.wasticker.overseas;

import android.app.Activity;

import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;

import java.io.File;
import java.util.List;

/**
 * One sticker of a pack: its image file name in the pack's folder and its emojis. Stickers made in
 * the editor are named by their numeric id (e.g. 1003.webp), which is also the id of their exported
 * image.
 */
public class OverseasSticker {
    final String packIdentifier;
    final String imageFileName;
    final List<String> emojis;

    OverseasSticker(String packIdentifier, String imageFileName, List<String> emojis) {
        this.packIdentifier = packIdentifier;
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    /**
     * The number the image file is named by, or -1 when the name is not a number.
     */
    public long getId() {
        try {
            // For example, "1003.webp" gives 1003, and "cat.webp" gives -1.
            return Long.parseLong(Utils.removeExtension(imageFileName));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public File getStickerFile() {
        // The same STICKER_PACKS/identifier folder that StickerFiles lists.
        return new File(new File(FileSystem.getStickerPacksDirectory(), packIdentifier), imageFileName);
    }

    /**
     * Loads a list-sized thumbnail of the sticker in the background.
     */
    public void loadIcon(Activity activity, FileIconLoader.IconCallback callback) {
        new FileIconLoader(activity, getStickerFile(), callback, true, FileIconLoader.IconSizes.listSize).loadInBackground();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OverseasSticker))
            return false;
        OverseasSticker other = (OverseasSticker) obj;
        // Identity is pack plus file name; emojis are ignored. Two entries for one file with
        // different emojis are therefore equal.
        return packIdentifier.equals(other.packIdentifier) && imageFileName.equals(other.imageFileName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal stickers hash alike.
        return (packIdentifier + "/" + imageFileName).hashCode();
    }

    @Override
    public String toString() {
        return packIdentifier + "/" + imageFileName;
    }
}
