/*
 * Holds one folder's file names, filtered by a list of extensions, a preview list of up to 15
 * matching files for a horizontal top-items adapter, and a 3-column grid of all names shown
 * through ImageFilesAdapter. Names come either from the constructor or later from the folder's own
 * listing through loadFiles, setFileNames or setupRecycler, and each path ends in
 * filterByExtension, which also rebuilds the preview. createView must run before setupRecycler,
 * since it creates the RecyclerView and grid manager that setupRecycler and the icon loader use.
 * Real images are loaded through a Handler post that is rescheduled on setup and whenever
 * scrolling stops, while each FileViewHolder loads its own icon only when near the visible range.
 * Clicks on files and on the back button go to the FileSelectionListener.
 */
package com.elrivik.image_editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.PathUtils;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.adapters.FolderInfosAdapter;
import com.elrivik.image_editor.adapters.FolderTopItemsAdapter;
import com.elrivik.image_editor.adapters.ImageFilesAdapter;
import com.elrivik.wasticker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderBrowser {

	public Context context;
	public File folder;
	public String[] names;
	/**
	 * Preview list shown by topItemsAdapter; filterFiles clears and refills it, so a list passed
	 * to the constructor is changed in place.
	 */
	public ArrayList<File> files;
	public String folderName;
	/**
	 * Number of names left after extension filtering, shown as the item count.
	 */
	public int itemCount = 0;
	public List<String> extensions;
	public FolderTopItemsAdapter topItemsAdapter;
	public boolean visible;
	public boolean loaded;
	public int scrollState;
	public FolderViewHolder viewHolder;
	/**
	 * True while names are still unread; setupRecycler lists the folder itself if it is still set.
	 */
	public boolean listingPending = false;
	public View view;

	private RecyclerView recyclerView;
	private ImageFilesAdapter adapter;
	private GridLayoutManager gridLayoutManager;
	FileSelectionListener listener;


	/**
	 * Bound to the Looper of the thread that builds this object, which is where iconLoader runs.
	 */
	Handler handler = new Handler();

	Runnable iconLoader = new IconLoadRunnable();

	class IconLoadRunnable implements Runnable {

		@Override
		public void run() {
			logMessage("Running handler loadRealIcons");
			try {
				// Errors are caught and logged so a failed load does not end the posted task with
				// an exception on the handler's thread.
				adapter.loadRealImagesForItems(gridLayoutManager, recyclerView);
			} catch (Exception e) {
				logMessage("Error in handler loadRealIcons");
				e.printStackTrace();
			}
		}
	}

	/**
	 * With names given, the listing is filtered at once; with null names, listing waits and the
	 * preview adapter starts from the given files, or an empty list.
	 */
	public FolderBrowser(Context context, String path, String[] names,
			ArrayList<File> files, FileSelectionListener listener, List<String> extensions) {
		this.context = context;
		folder = new File(path);
		this.files = new ArrayList<File>();
		folderName = folder.getName();
		this.names = names;
		this.extensions = extensions;
		this.listener = listener;
		if(files!=null)
		this.files = files;
		visible = true;
		loaded = true;
		if (names != null) {
			itemCount = names.length;
			listingPending = false;
			filterByExtension();
		} else {
			listingPending = true;
			topItemsAdapter = new FolderTopItemsAdapter(context,this.files,listener);

		}
		recyclerView = null;
		adapter = null;
		view = null;
		
	}

	private void logMessage(String message) {
		Utils.logEvent(this.getClass().getSimpleName(), new String[]{message});
	}

	/**
	 * Only the latest request stays pending: a setup post at 500 ms followed by a scroll stop
	 * leaves a single load 250 ms after the stop.
	 */
	private void scheduleIconLoad(int delay) {
		handler.removeCallbacks(iconLoader);
		handler.postDelayed(iconLoader, delay);



	}
	
	/**
	 * Requires names to be set. Keeps names whose text after the last dot is in extensions,
	 * matched exactly, so with ["jpg"] "a.jpg" stays while "b.JPG" and "readme" go; null
	 * extensions keep all names.
	 */
	private void filterByExtension()
	{
		if(extensions!=null){
			List<String> finalFileNames = new ArrayList<String>();
			for (String file : names) {
				int extensionIndex = file.lastIndexOf('.');
				if(extensionIndex!=-1){
					String ext = file.substring(extensionIndex+1);
					if (extensions.contains(ext)) {
						finalFileNames.add(file);
					}
				}
			}
			names = finalFileNames.toArray(new String[finalFileNames.size()]);
		}
		itemCount = names.length;
		filterFiles();
	}
	
	public View createView(LayoutInflater inflater, ViewGroup root) {
		// Later calls return the first view without adding it to root again.
		if(view!=null)
			return view;
		view = inflater.inflate(R.layout.partial_ll_folder_contents, root,
				false);
		root.addView(view);
		
		TextView folderNameText = (TextView) view.findViewById(R.id.tvItemTypeFolderContentsFolderName);
		folderNameText.setText(folderName);
		
		TextView folderPathText = (TextView) view.findViewById(R.id.tvItemTypeFolderContentsFolderPath);
		// Removes the separator and folder name from the path, so "/sdcard/Pictures" shows as
		// "/sdcard"; the replace hits every occurrence of that text.
		folderPathText.setText(PathUtils.formatPath(folder.getPath().replace(File.separator+folderName, "")));
		
		int items = itemCount;
		if(items>1){
			TextView count = (TextView) view.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles);
			count.setText(items+" Items");
		} else {
			TextView count = (TextView) view.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles);
			count.setText(items+" Item");
		}
		
		recyclerView = (RecyclerView) view.findViewById(R.id.rvItemTypeFilesInFolder);
		// The grid manager and RecyclerView are set only here, so setupRecycler must be called
		// after this.
		gridLayoutManager = new GridLayoutManager(context, 3);
		recyclerView.setLayoutManager(gridLayoutManager);
		view.findViewById(R.id.imgItemTypeFolderContentsBackButton).setOnClickListener(new BackClickListener());
		return view;
	}
	
	public interface FileSelectionListener {
		public abstract  void onFileSelected(File file, Drawable icon);
		public abstract void onBackClicked();
	}
	
	
	
	public File getFile(int index) {
		// The index refers to the filtered names; outside their range the array access throws.
		return new File(getPath() + File.separator + names[index]);
	}

	public void loadFiles() {
		// Lists the folder only while no names are set; a null listing becomes an empty array in
		// setFileNames.
		if (names == null) {
				setFileNames(folder.list());
		}
		
	}

	public void setupRecycler(Context context, String[] names) {
		// Runs once per browser: the adapter check makes later calls do nothing.
		if (adapter == null) {
			if (listingPending&&this.names==null) {
				this.names = folder.list();
				// An unreadable or missing folder lists as null, kept as no names.
				if (this.names == null)
					this.names = new String[0];
				filterByExtension();
			}
			adapter = new ImageFilesAdapter(context,
					gridLayoutManager, recyclerView, this.names, this,new FileSelectBridge());
			recyclerView.setItemViewCacheSize(10);

			recyclerView.setAdapter(adapter);
			recyclerView.addOnScrollListener(new ScrollListener());
			
			scheduleIconLoad(500);
		}
	}
	
	
	public void setFileNames(String[] names)
	{
		// Only the first listing is taken; once names are set, later calls are ignored.
		if(this.names==null)
		{
			listingPending = false;
			this.names = names != null ? names : new String[0];
			filterByExtension();
		}
	}

	public void filterFiles() {
		files.clear();
		int length =  names.length;
		// at most 15 files are collected for the top items preview
		if (extensions == null) {
			for (int index = 0; index < length; index++) {
				files.add(getFile(index));
				if(files.size()>=15)
					break;
			}
		} else {
			String extension;
			for (int index = 0; index < length; index++) {
				extension = Utils.extractExtension(names[index]);
				if (extension != null && extensions.contains(extension)) {
					files.add(getFile(index));
					if(files.size()>=15)
						break;
				}
			}
		}
		// A new adapter is made each time; view holders keep the old one until setTopItemsAdapter
		// is called with this one.
		topItemsAdapter = new FolderTopItemsAdapter(context,files,listener);
	}

	public String getPath() {
		return folder.getAbsolutePath();
	}

	@Override
	public boolean equals(Object anotherFolderInfo) {
		String path;
		if (anotherFolderInfo instanceof FolderBrowser) {
			path = ((FolderBrowser) anotherFolderInfo).getPath();
		} else if (anotherFolderInfo instanceof String) {
			path = ((String) anotherFolderInfo);
		} else {
			return false;
		}
		return path.equalsIgnoreCase(getPath());
	}

	@Override
	public String toString() {
		return getPath();
	}

	/**
	 * Row in the folder list; the binding code must set browser, since a click with no browser is
	 * only logged.
	 */
	public static class FolderViewHolder extends RecyclerView.ViewHolder {

		public FolderBrowser browser;
		public LinearLayoutManager layoutManager;
		public TextView nameText, pathText, countText;
		FolderInfosAdapter.OnFolderSelectedListener listener;
		public RecyclerView topItemsList;
		public View rootView;

		public FolderViewHolder(View itemView,
				FolderInfosAdapter.OnFolderSelectedListener listener) {
			super(itemView);
			layoutManager = new LinearLayoutManager(
					FbbApplication.getAppContext());
			this.listener = listener;
			rootView = itemView;
			nameText = (TextView) itemView
					.findViewById(R.id.tvItemTypeFolderListItemFolderName);
			pathText = (TextView) itemView
					.findViewById(R.id.tvItemTypeFolderListItemFolderPath);
			countText = (TextView) itemView
					.findViewById(R.id.tvItemTypeFolderListItemNoOfItems);
			topItemsList = (RecyclerView) itemView
					.findViewById(R.id.rvTopItemsInFolder);
			layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			topItemsList.setLayoutManager(layoutManager);
			topItemsList.setItemViewCacheSize(15);
			itemView.setOnClickListener(new FolderClickListener());
		}

		class FolderClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				if (browser != null) {
					listener.onFolderSelected(browser);
				} else {
					Utils.logDebug("=========== This should not happen temTypeFolderInfo is null in onClick");
				}
			}

		}

		public void setTopItemsAdapter(FolderTopItemsAdapter topItemsAdapter) {
			topItemsList.setAdapter(topItemsAdapter);
		}

	}

	/**
	 * Preview cell; the binding code sets file, and a tap on the icon passes that file and the
	 * icon's current drawable to the listener.
	 */
	public static class TopItemViewHolder extends RecyclerView.ViewHolder {

		public File file;
		public ImageView iconView;
		public TextView label;
		public View rootView;
		public Bitmap bitmap;
	
		public TopItemViewHolder(View itemView, final FileSelectionListener listener) {
			super(itemView);

			rootView = itemView;
			iconView = (ImageView) itemView
					.findViewById(R.id.imgItemTypeFolderTopItemListItemIcon);
			iconView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				
					if (listener != null && file != null) {
						listener.onFileSelected(file,iconView.getDrawable());
						
					} else {
						Utils.logDebug("=========== This should not happen file is null in onClick Top Items "+listener+",,"+file);
					}
				}
			});
		}

	}

	/**
	 * Grid cell that loads its own thumbnail; iconLoading and iconLoaded keep a cell from starting
	 * a second load for the same file.
	 */
	public static class FileViewHolder extends RecyclerView.ViewHolder {

		public ImageView iconView;
		public TextView nameText, sizeText;
		public ImageFilesAdapter adapter;
		public View rootView;
		public File file;
		
		FileIconLoader iconTask;
		boolean iconLoaded = false;
		boolean iconLoading = false;
		ImageFilesAdapter.FileClickListener clickListener;

		public FileViewHolder(View itemView, ImageFilesAdapter adapter, ImageFilesAdapter.FileClickListener clickListener) {
			super(itemView);

			this.adapter = adapter;
			this.clickListener = clickListener;
			rootView = itemView;
			nameText = (TextView) itemView
					.findViewById(R.id.tvItemTypeFileListItemFileName);
			sizeText = (TextView) itemView
					.findViewById(R.id.tvItemTypeFileListItemFileSize);
			iconView = (ImageView) itemView
					.findViewById(R.id.imgItemTypeFileListItemIcon);
			itemView.setOnClickListener(new FileClickHandler());
		}
		
		// true when this item lies within 10 positions of the visible range
		private boolean isNearViewport() {
			GridLayoutManager manager = (GridLayoutManager) adapter.recyclerView
					.getLayoutManager();
			int position =getAdapterPosition();
			int cap = 10;
			Utils.logDebug(position
					+ " ,, "
					+ (manager.findFirstVisibleItemPosition() - cap)
					+ " ,, "
					+ (manager.findLastVisibleItemPosition() + cap));
			// Example: with visible items 20 to 32, positions 10 to 42 count as near.
			return (position >= manager.findFirstVisibleItemPosition() - cap && position <=  manager.findLastVisibleItemPosition() + cap);
		}
		
		private void loadIcon() {
			iconLoading = true;
			iconLoaded = false;
			iconTask = new FileIconLoader(adapter.context, file, new IconLoadListener());
			iconTask.loadInBackground(new String[]{"SelectImageActivity_IMAGE_CACHE_TAG"});
			
		}
		
		public void loadIconIfVisible() {
			if (!iconLoaded && !iconLoading && isNearViewport()) {
				loadIcon();
			}
		}
		
		public void bind(File file)
		{
			// Rebinding to the same path keeps the current icon and any load in progress; a new
			// file resets the flags, cancels a running task and clears the image.
			if(this.file==null||!this.file.getAbsolutePath().equals(file.getAbsolutePath()))
			{
				iconLoading = false;
				iconLoaded = false;
				if(iconTask!=null)
				{
					if(iconTask.getStatus()==AsyncTask.Status.RUNNING)
					{
						iconTask.cancelTask(true);
						iconTask = null;
					}
				}
				this.file = file;
				iconView.setImageBitmap(null);
				
				// The check runs 1000 ms later on a new Handler for the calling thread, so a cell
				// scrolled far away by then starts no load.
				new Handler().postDelayed(new LoadIconRunnable(), 1000);
			}
			
			
		}
		

		class IconLoadListener implements FileIconLoader.IconCallback {

			@Override
			public void onFailure() {
				iconLoading = false;
				iconLoaded = false;
			}

			@Override
			public void onSuccess(Bitmap result) {
				iconLoading = false;
				// A result for a cell no longer near the viewport is dropped with iconLoaded still
				// false, so a later check loads it again.
				if (isNearViewport()) {
					iconLoaded = true;
					Animation fadeIn = AnimationUtils.loadAnimation(
							adapter.context,
							android.R.anim.fade_in);
					iconView.setImageBitmap(result);
					iconView.startAnimation(fadeIn);
				}
			}

		}

		class LoadIconRunnable implements Runnable {

			@Override
			public void run() {
				loadIconIfVisible();
			}

		}
		
		class FileClickHandler implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				if (file != null) {	
					clickListener.onFileClicked(file, iconView.getDrawable());
				} else {
					Utils.logDebug("=========== This should not happen file is null in onClick");
				}
			}
		}

	}

	/**
	 * Records the scroll state and, each time scrolling stops, schedules the image load 250 ms
	 * later.
	 */
	class ScrollListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int state) {
			super.onScrollStateChanged(recyclerView, state);
			scrollState = state;
			if (state == RecyclerView.SCROLL_STATE_IDLE) {
				scheduleIconLoad(250);
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			
		}
	}

	class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			listener.onBackClicked();
		}
		
	}
	
	/**
	 * Passes grid clicks from the adapter on to the browser's FileSelectionListener.
	 */
	class FileSelectBridge implements ImageFilesAdapter.FileClickListener {

		@Override
		public void onFileClicked(File file, Drawable drawable) {
			listener.onFileSelected(file, drawable);
			
		}
		
	}
}
