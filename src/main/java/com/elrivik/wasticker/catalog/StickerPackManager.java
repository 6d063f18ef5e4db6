package com.elrivik.wasticker.catalog;

import android.app.Activity;
import android.content.Context;

import com.elrivik.boilerplate.util.Utils;
import com.elrivik.wasticker.overseas.OverseasSticker;
import com.elrivik.wasticker.overseas.StickerContentProvider;
import com.elrivik.wasticker.overseas.StickerPack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPackManager {
	public static String tag = "f785";
	
	public  Context context;
	
	public static StickerPackManager instance;
	
	ArrayList<StickerPack> packs;
	
	private StickerPackManager(Context context) {
		// An Activity is swapped for its application context so the long-lived singleton does not
		// hold the activity.
		this.context = (context instanceof Activity) ? context.getApplicationContext() : context;
	}

	/**
	 * The context is only used on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static StickerPackManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new StickerPackManager(context);
		return instance;
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Linear search over the cached packs; returns null when no pack has the id.
	 */
	public StickerPack getPack(int packId) {
		for (StickerPack sp : getPacks()) {
			if (sp.getId() == packId) {
				return sp;
			}
		}
		return null;
	}

	public void updatePackName(StickerPack pack) throws JSONException {
		JSONObject packData = StickerContentProvider.getInstance().getPackJsonById(getContext(), pack.getId() );
		packData.put("name", pack.getName());
		//set the packName, then write.
		log("updateContentsJsonFileBasedOnCurrentData : "+StickerContentProvider.getInstance().updatePack(getContext(), pack.getId()
				, packData, true) );
	}
	
	
	
	public void log(String msg) {
		Utils.logEvent(getClass().getSimpleName(), new String[]{msg});
	}
	
	public int getPackCount() {
		return getPacks().size();
	}

	public void updateStickerList(StickerPack pack) throws JSONException {

		JSONObject packData = StickerContentProvider.getInstance().getPackJsonById(getContext(), pack.getId());
		File[] files = pack.getFolder().listFiles();

		// A missing or empty folder leaves the stored contents untouched.
		if (files == null || files.length == 0) {
			return;
		}

		// Files the pack lists come first, in reverse pack order, then new files by name; walked
		// backwards, new stickers are listed first in descending name order and the pack's own
		// stickers follow in the pack's order (which a drag may have changed).
		final List<File> listed = new ArrayList<>();
		for (OverseasSticker sticker : pack.getStickers()) {
			listed.add(sticker.getStickerFile());
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int ia = listed.indexOf(a), ib = listed.indexOf(b);
				return ia < 0 && ib < 0 ? a.compareTo(b) : ib - ia;
			}
		});
		JSONArray imageDataArray = new JSONArray();
		// Only .webp files are kept.
		for (int i = files.length - 1; i>=0; i--) {
			File f=files[i];
			if ( Utils.getFileExtension(f).equalsIgnoreCase("webp")
			) {
				JSONObject imageData = new JSONObject();
				imageData.put("image_file", f.getName());
				imageDataArray.put(imageData);
			}
		}

		// The whole sticker list is replaced, so entries for deleted files disappear.
		packData.remove("stickers");
		packData.put("stickers", imageDataArray);
		boolean isSuccess = StickerContentProvider.getInstance().updatePack(getContext(), pack.getId(), packData, false);
		log("updateContentsJsonFileBasedOnCurrentData : "+isSuccess);
		
		// Clearing and reloading the cache only after a successful write keeps the cache in step
		// with what was written.
		if(isSuccess) {
			packs.clear();
			getPacks();
		}
	}
	
	/**
	 * Does nothing if packs was never loaded; getPacks() reloads on the next call because the list
	 * is empty.
	 */
	public void clearCache() {
		if (packs != null) packs.clear();
	}

	// Loads the packs again whenever the cached list is missing or empty.
	public ArrayList<StickerPack> getPacks(){
		// An empty list also triggers a reload, so a catalog with no packs is reloaded on every
		// call.
		if(packs==null || packs.size()==0) {
			packs = new ArrayList<>(StickerContentProvider.getInstance().getStickerPacks());
		}
		return packs;
	}
}
