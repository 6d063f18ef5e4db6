/*
 * Reads a whole contents.json stream into memory, parses it as JSON and builds one StickerPack per
 * entry of the "sticker_packs" array, in array order. The top-level Android and iOS store links
 * are read once and copied onto each pack after readStickerPack has built it from its own object.
 * Each sticker of a pack is created with that pack's identifier text, so stickers carry the pack
 * they came from.
 */
package com.elrivik.wasticker.overseas;

import com.elrivik.boilerplate.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads contents.json: {"android_play_store_link": ..., "ios_app_store_link": ..., "sticker_packs":
 * [{"identifier": 1000, "name": ..., "publisher": ..., "tray_image_file": ..., "stickers":
 * [{"image_file": ..., "emojis": [...]}]}]}. The app store links are kept on every pack.
 */
public class StickerPackParser {

    public static List<StickerPack> parseStickerPacks(InputStream contentsInputStream) throws IOException, JSONException {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        Utils.copyStream(contentsInputStream, contents);
        // Decoding the buffered bytes as UTF-8 before parsing keeps non-ASCII pack names and emoji
        // strings intact.
        JSONObject root = new JSONObject(contents.toString("UTF-8"));

        // optString with an empty default means a file without store links still parses; the packs
        // then hold "" for both links.
        String androidPlayStoreLink = root.optString("android_play_store_link", "");
        String iosAppStoreLink = root.optString("ios_app_store_link", "");

        List<StickerPack> stickerPacks = new ArrayList<>();
        // getJSONArray throws a JSONException when "sticker_packs" is absent or not an array; an
        // empty array gives an empty list.
        JSONArray packs = root.getJSONArray("sticker_packs");
        for (int i = 0; i < packs.length(); i++) {
            StickerPack stickerPack = readStickerPack(packs.getJSONObject(i));
            stickerPack.setAppStoreLinks(androidPlayStoreLink, iosAppStoreLink);
            stickerPacks.add(stickerPack);
        }
        return stickerPacks;
    }

    private static StickerPack readStickerPack(JSONObject pack) throws JSONException {
        // The identifier is read as an int and turned back into text, so 1000 in the file becomes
        // "1000", which names the pack's folder and which StickerPack.getId parses again; a value
        // that is not numeric throws here.
        String identifier = String.valueOf(pack.getInt("identifier"));
        // Only name and tray_image_file are required (getString throws when either is missing);
        // the publisher and website fields fall back to "".
        StickerPack stickerPack = new StickerPack(identifier,
                pack.getString("name"),
                pack.optString("publisher", ""),
                pack.getString("tray_image_file"),
                pack.optString("publisher_email", ""),
                pack.optString("publisher_website", ""),
                pack.optString("privacy_policy_website", ""),
                pack.optString("license_agreement_website", ""));

        List<OverseasSticker> stickers = new ArrayList<>();
        // A pack without a "stickers" array gets an empty sticker list instead of failing, and
        // likewise a sticker without "emojis" gets an empty emoji list.
        JSONArray stickerArray = pack.optJSONArray("stickers");
        if (stickerArray != null) {
            for (int i = 0; i < stickerArray.length(); i++) {
                JSONObject sticker = stickerArray.getJSONObject(i);
                List<String> emojis = new ArrayList<>();
                JSONArray emojiArray = sticker.optJSONArray("emojis");
                if (emojiArray != null) {
                    for (int j = 0; j < emojiArray.length(); j++) {
                        emojis.add(emojiArray.getString(j));
                    }
                }
                // Each sticker gets the pack identifier rather than an id of its own; image_file
                // is required.
                stickers.add(new OverseasSticker(identifier, sticker.getString("image_file"), emojis));
            }
        }
        stickerPack.setStickers(stickers);
        return stickerPack;
    }
}
