/*
 * Process-wide store of exported editor images, where each entry is a row in
 * ExportedImageDataSource plus an image file, a webp file and a folder on disk. exportImageAsync
 * renders a LayerEditor; saveExportedImage then inserts the row and writes the bitmap on a serial
 * background executor. deleteAsync and copyExportedImageAsync run their synchronous counterparts
 * the same way and report through small callbacks. getAllExportedImages rebuilds rows from the
 * works directory through importExistingImages when the table is empty or the Download_pack
 * preference is set. Entries are named s_<packId>_<sessionId>, and a failed insert is treated as a
 * name clash: the entry with that id is deleted and the insert is retried once.
 */
package com.elrivik.image_editor.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Size;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.database.ExportedImageDataSource;
import com.elrivik.image_editor.layer.LayerEditor;
import com.elrivik.image_editor.pattern.ExportedEditorImage;
import com.elrivik.wasticker.catalog.StickerPackManager;
import com.elrivik.wasticker.overseas.OverseasSticker;
import com.elrivik.wasticker.overseas.StickerPack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportedImageManager {

	public static ExportedImageManager instance = null;
	private ExportedImageDataSource database = null;
	public Context context;

	private ExportedImageManager(Context context) {

		if (context instanceof Activity)
			context = context.getApplicationContext();
		this.context = context;
		database = new ExportedImageDataSource(context);

		// The data source is opened once, when the singleton is built.
		database.open();

	}

	public static ExportedImageManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new ExportedImageManager(context);

		return instance;
	}

	/**
	 * Rebuilds rows from disk in two passes over the works directory. The first pass maps the text
	 * of each folder's uniqueId.dat to that folder's name, read as an integer id. The second pass
	 * inserts each plain file whose name without extension matches one of those texts, unless its
	 * id is already stored. The count includes every matched file with a readable size, even ones
	 * already present or whose insert threw.
	 */
	private int importExistingImages() {
		logMessage("getAllExportedEditorImages  size is zero");
		File savedImagesDirectory = FileSystem.getMyWorksDirectory();
		File[] savedFolders = savedImagesDirectory.listFiles();

		int count = 0;

		if (savedFolders == null || savedFolders.length == 0) {
			logMessage("No files found to insert");
			return count;
		} else {

			HashMap<String, Integer> uniqueIdToId = new HashMap<>();
			ArrayList<File> foldersWithoutUniqueId = new ArrayList<>();
			for (File folder : savedFolders) {
				// folder can be .nomedia or any other file
				if (folder == null || !folder.isDirectory()) {
					continue;
				}
				File uniqueIdFile = new File(folder, "uniqueId.dat");

				if (uniqueIdFile.exists()) {
					logMessage("adding to knownIdMap : " +
							Utils.readFileToString(uniqueIdFile) + " | " + folder.getName());
					// A folder name that is not a number makes parseInt throw here, which ends the
					// import.
					uniqueIdToId.put(Utils.readFileToString(uniqueIdFile),
								 Integer.parseInt(folder.getName()));
				} else {
					foldersWithoutUniqueId.add(folder);
				}

			}

			for (File file : savedFolders) {
				if (file == null || file.isDirectory()) {
					continue;
				}
				String uniqueId = Utils.getFileNameWithoutExtension(file);

				Size size = FileIconLoader.getImageSize(file);

				Integer id = uniqueIdToId.get(uniqueId);

				// Files without a matching folder have no known id
				if (id == null) {
					continue;
				}

				if (size == null) {
					logMessage("Size is null, so not adding to database");
					continue;
				}

				int categoryId = id;
				// Integer division rounds the id down to a multiple of 1000; for example, id 2345
				// gives pack 2000.
				long packId = (categoryId / 1000) * 1000;

				logMessage("For inserting ( " + id + " ) : " +
						uniqueId + " | " +
						size + " | " +
						packId);

				try {
					if (!database.exists(id)) {
						database.insertImage(uniqueId, size, (int) packId, categoryId);
					}

				} catch (Exception e) {
					try {
						e.printStackTrace();
					} catch (Exception eE) {
						eE.printStackTrace();
					}

				}

				++count;

			}
		}

		return count;
	}

	public ExportedEditorImage getExportedImage(long id) {
		return database.getById(id);
	}

	public Object saveExportedImage(LayerEditor editor, Bitmap readBitmap) {

		int packId = editor.getPackId();
		// The pack's session id is the default category, and a positive editor session id
		// overrides it; pack 3 with editor session 17 yields the name s_3_17.
		long categoryId = StickerPackManager.getInstance(context).getPack(packId).getSessionId();
		if (editor.getSessionId() > 0)
			categoryId = editor.getSessionId();
		String name = "s_" + packId + "_" + categoryId;

		// Returning a String instead of an image is how errors reach exportImageAsync, which tells
		// the two apart by type.
		if (readBitmap == null)
			return "Error exporting editor as image";
		ExportedEditorImage exportedEditorImage;
		try {
			exportedEditorImage = database.insertAndGet(name,
					Size.fromBitmap(readBitmap),

					packId,
					categoryId);
		} catch (Exception e) {
			e.printStackTrace();

			logMessage("E Image with " + name + " already found : deleting ");
			// The category id doubles as the id of the image to delete, so the clashing entry is
			// removed before a single retry; a second failure propagates to the caller.
			deleteExportedImage(getExportedImage(categoryId));
			exportedEditorImage = database.insertAndGet(name,
					Size.fromBitmap(readBitmap),

					packId,
					categoryId);

		}

		// The bitmap is written only after a row exists, under the same name.
		exportedEditorImage.saveBitmap(readBitmap, context, name);

		return exportedEditorImage;
	}

	public ArrayList<ExportedEditorImage> getAllExportedImages() {
		ArrayList<ExportedEditorImage> exportedEditorImages = database.getAll();
		// With the preference off, the disk is scanned only when the table is empty; with it on,
		// every call scans. In both cases the table is re-read only if the scan matched at least
		// one file.
		if (!Utils.getBooleanPreference(context, "Download_pack", false)) {
			if (exportedEditorImages.size() != 0)
				return exportedEditorImages;

			else {
				if (importExistingImages() <= 0)
					return exportedEditorImages;
			}

		} else {
			if (importExistingImages() <= 0)
				return exportedEditorImages;
		}
		exportedEditorImages = database.getAll();

		return exportedEditorImages;
	}

	public ArrayList<ExportedEditorImage> getExportedImagesByCategory(int packId) {
		return database.getByPack(packId);
	}

	/**
	 * Renders the editor to a bitmap and saves it as an exported image in
	 * the background
	 */
	public void exportImageAsync(final LayerEditor editor, final ExportCallback callback) {
		editor.exportWithScale(new FileIconLoader.IconCallback() {
			@Override
			public void onFailure() {
				callback.onExportError("Error exporting image, bitmap is null");
			}

			@Override
			public void onSuccess(final Bitmap bitmap) {

				// Exports, deletes and copies queued on the serial executor run one after another.
				// onPostExecute maps a null result, an image or an error String to the matching
				// callback.
				new ExecutorAsyncTask<File, Integer, Object>() {
					@Override
					protected Executor getExecutor() {
						return SERIAL_EXECUTOR;
					}

					@Override
					protected Object doInBackground(File... files) {

						return saveExportedImage(editor, bitmap);
					}

					@Override
					protected void onPostExecute(Object result) {
						if (result == null) {
							callback.onExportError("Error exporting image");
						} else if (result instanceof ExportedEditorImage) {
							callback.onExported((ExportedEditorImage) result);
						} else {
							callback.onExportError(result.toString());
						}
					}
				}.executeTask(new File[0]);
			}
		});
	}

	/**
	 * Delete an exported image object from the database and file system
	 */
	public void deleteAsync(final ExportedEditorImage exportedEditorImage,
							final SaveCallback callback) {
		new ExecutorAsyncTask<File, Integer, Boolean>() {
			@Override
			protected Executor getExecutor() {
				return SERIAL_EXECUTOR;
			}

			@Override
			protected Boolean doInBackground(File... files) {
				return deleteExportedImage(exportedEditorImage);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// deleteExportedImage returns true whenever it completes, so each completed delete
				// reports success.
				if (result) {
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}
		}.executeTask(new File[0]);
	}

	public void copyExportedImageAsync(final OverseasSticker overseasSticker,
									   final StickerPack stickerPack,
									   final CopyCallback callback) {

		new ExecutorAsyncTask<File, Integer, Boolean>() {
			@Override
			protected Executor getExecutor() {
				return SERIAL_EXECUTOR;
			}

			@Override
			protected Boolean doInBackground(File... files) {
				return copyExportedImage(overseasSticker, stickerPack);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					callback.onSuccess();
				} else {
					callback.onFailure();
				}
			}
		}.executeTask(new File[0]);
	}

	public void logMessage(String message) {
		Utils.logEvent(getClass().getSimpleName(), new String[]{message});
	}

	public boolean deleteExportedImage(ExportedEditorImage exportedEditorImage) {

		// The row is removed first, then the webp file, the main file and the folder, each only if
		// it exists on disk.
		database.deleteImage(exportedEditorImage);

		if (exportedEditorImage.getWebpFile().exists())
			exportedEditorImage.getWebpFile().delete();
		if (exportedEditorImage.getFile().exists())
			exportedEditorImage.getFile().delete();

		if (exportedEditorImage.getFolder().exists())
			FileSystem.deleteFile(exportedEditorImage.getFolder(), true);

		return true;
	}

	public boolean copyExportedImage(OverseasSticker overseasSticker,
									 StickerPack stickerPack) {
		// The sticker's id is looked up as an exported image id, and the copy is named after the
		// target pack and its session id.
		ExportedEditorImage originalImage = getExportedImage(overseasSticker.getId());

		int packId = stickerPack.getId();
		long categoryId = stickerPack.getSessionId();
		String name = "s_" + packId + "_" + categoryId;

		ExportedEditorImage copyImage;
		try {
			copyImage = database.insertAndGet(name,
					originalImage.getDimensions(),

					packId,
					categoryId);
		} catch (Exception e) {
			e.printStackTrace();

			logMessage("E Image with " + name + " already found : deleting ");
			deleteExportedImage(getExportedImage(categoryId));
			copyImage = database.insertAndGet(name,
					originalImage.getDimensions(),

					packId,
					categoryId);

		}

		try {
			FileSystem.copyFile(originalImage.getFile(), copyImage.getFile());

			FileSystem.copyFile(originalImage.getWebpFile(), copyImage.getWebpFile());

			FileSystem.copyDirectory(originalImage.getFolder(), copyImage.getFolder());

			// After the folder is copied, its config.dat gets the new session id and its
			// uniqueId.dat gets the new name, so the stored identity matches the copy rather than
			// the original.
			File existingConfigFile = new File(copyImage.getFolder(), "config.dat");

			JSONObject json = new JSONObject(Utils.readFileToString(existingConfigFile));

			json.put("sessionId", categoryId);

			Utils.writeStringToFile(existingConfigFile.getAbsolutePath(), json.toString());

			Utils.writeStringToFile(new File(copyImage.getFolder(), "uniqueId.dat")
											.getAbsolutePath(), name);
		} catch (IOException ioExp) {
			ioExp.printStackTrace();
			logMessage("Failed to copy ioExp EEI => " + ioExp.toString());
			// Copy failures return false, so the CopyCallback reports the failure.
			return false;

		} catch (JSONException jExp) {
			jExp.printStackTrace();
			logMessage("Failed to copy jExp EEI => " + jExp.toString());
			return false;
		}

		return true;
	}

	public interface ExportCallback {
		void onExported(ExportedEditorImage exportedEditorImage);

		void onExportError(String errorMessage);
	}

	public interface SaveCallback {
		void onSuccess();

		void onFailure();
	}

	public interface CopyCallback {
		void onSuccess();

		void onFailure();
	}

}
