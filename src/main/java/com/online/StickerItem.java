package com.online;

/**
 * One pack of the online store, with the URLs built from the file name the service listed.
 */
public class StickerItem {
    // The pack's icon in the thumbnail folder; the grid and the download screen both show it.
    public String imageUrl;
    public String iconUrl;
    // The pack zip that is extracted into the sticker folder.
    public String packUrl;
    // The folder holding the preview images s1.png ... s10.png.
    public String previewUrl;
    // The folder the pack zip creates; a pack whose folder exists counts as downloaded.
    public String folderName;
    // The zip of the pack's works, extracted into the works folder.
    public String dataUrl;

    public StickerItem(String imageUrl, String packUrl, String previewUrl, String folderName, String dataUrl) {
        this.imageUrl = imageUrl;
        // Both start as the same URL. They are separate fields, so a later change to one does not
        // change the other.
        this.iconUrl = imageUrl;
        this.packUrl = packUrl;
        this.previewUrl = previewUrl;
        this.folderName = folderName;
        this.dataUrl = dataUrl;
    }
}
