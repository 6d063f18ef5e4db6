package com.elrivik.wasticker.overseas;

import com.elrivik.boilerplate.util.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One sticker pack as listed in contents.json. The identifier is a number kept as text, the pack's
 * folder under STICKER_PACKS has the same name.
 */
public class StickerPack {
    String identifier;
    String name;
    String publisher;
    String trayImageFile;
    String androidPlayStoreLink;
    String iosAppStoreLink;
    String publisherEmail;
    String publisherWebsite;
    String privacyPolicyWebsite;
    String licenseAgreementWebsite;

    private List<OverseasSticker> stickers = new ArrayList<>();
    private List<File> files = new ArrayList<>();
    private boolean whitelisted;

    StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail,
                String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    void setStickers(List<OverseasSticker> stickers) {
        // Keeps the caller's list itself, so later changes to that list show up in this pack.
        this.stickers = stickers;
    }

    void setAppStoreLinks(String androidPlayStoreLink, String iosAppStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
        this.iosAppStoreLink = iosAppStoreLink;
    }

    public int getId() {
        // The parser always stores the identifier from an int, so this parses; any other text
        // throws NumberFormatException.
        return Integer.parseInt(identifier);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<OverseasSticker> getStickers() {
        return stickers;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    /**
     * The sticker files found in the pack's folder.
     */
    public void setFiles(List<File> files) {
        this.files = files;
    }

    public File getFolder() {
        // The folder name is the identifier itself, for example STICKER_PACKS/1000.
        return new File(FileSystem.getStickerPacksDirectory(), identifier);
    }

    /**
     * The id for a new sticker of this pack: one more than the highest sticker id in it, or the
     * first id after the pack's own. Sticker ids of a pack lie between its id and the next
     * thousand, so the pack id is the sticker id rounded down to a thousand.
     */
    public long getSessionId() {
        // Starting from the pack id gives an empty pack 1001 for pack 1000; with stickers 1001 to
        // 1003 the result is 1004.
        long sessionId = getId();
        for (OverseasSticker sticker : stickers) {
            sessionId = Math.max(sessionId, sticker.getId());
        }
        return sessionId + 1;
    }

    public String getSummary() {
        // For example "1000 : Cats (3 stickers, 3 files, added to WhatsApp)"; the files count is
        // of the folder, not of contents.json.
        return identifier + " : " + name + " (" + stickers.size() + " stickers, " + files.size() + " files"
                + (whitelisted ? ", added to WhatsApp)" : ")");
    }

    @Override
    public String toString() {
        return getSummary();
    }
}
