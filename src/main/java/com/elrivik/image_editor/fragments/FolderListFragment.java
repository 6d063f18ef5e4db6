/*
 * Lists the folders that hold device images and opens one to show its files. onCreateView inflates
 * the layout, setUp binds the views through loadData, and loadFolders starts a FolderLoadTask. In
 * the background the task queries MediaStore for images (skipping GIF and WebP) and groups file
 * names by parent directory. Back on the UI thread, it turns each group into a FolderBrowser,
 * appends it to folderItems, which the adapter shares, and refreshes the list. Tapping a folder
 * with at least five files animates the list out and the folder's contents in. Back closes an open
 * folder first, and picked files go to the ExportCallback's onFileReady.
 */
package com.elrivik.image_editor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.ExceptionReporter;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.FolderBrowser;
import com.elrivik.image_editor.adapters.FolderInfosAdapter;
import com.elrivik.image_editor.font.FontFile;
import com.elrivik.image_editor.font.SimpleEntry;
import com.elrivik.image_editor.callback.ExportCallback;
import com.elrivik.wasticker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class FolderListFragment extends BaseViewFragment implements FolderBrowser.FileSelectionListener
{
	/**
	 * selection is used as a raw MediaStore where clause; it and the listener live only in fields,
	 * and the argument bundle stays empty.
	 */
	public static FolderListFragment newInstance(ExportCallback onFileSelected,
												 String selection)
	{
		FolderListFragment frag = new FolderListFragment();
		frag.setArguments(new Bundle());
		frag.selectionListener = onFileSelected;
		frag.selection = selection;
		return frag;
	}

	/**
	 * Becomes true once a load finishes and is reset to false in onCreate.
	 */
	public boolean loaded;
	private View noFilesView;
	private View searchingView;
	private ProgressBar progressBar;
	private WindowManager windowManager;
	private Point displaySize;
	private RecyclerView folderList;
	private ArrayList<FolderBrowser> folderItems;
	private FrameLayout contentContainer;
	/**
	 * Non-null exactly while a folder's contents are shown; handleBackPress and closeFolder depend
	 * on this.
	 */
	private FolderBrowser selectedFolder;
	private LayoutInflater inflater;
	private ExportCallback selectionListener;
	private LinearLayout progressContainer;
	private FolderInfosAdapter folderAdapter;
	private LinearLayoutManager layoutManager;
	private String selection;
	private FolderLoadTask loadTask;

	private void openFolder(FolderBrowser folder)
	{
		selectedFolder = folder;
		showFolderContents(folder);
	}

	public class FolderLoadTask extends ExecutorAsyncTask
	{
		Context context;
		public FolderLoadTask(Context context)
		{
			this.context = context;
		}
		/**
		 * Builds one FontFile per image row from its path and date-added string. Any exception is
		 * printed and whatever was gathered so far is returned, so a failed query gives a partial
		 * or empty list.
		 */
		public ArrayList<FontFile> queryFolderImages(Context context)
		{
			ArrayList<FontFile> items = new ArrayList<>();
			try
			{
				String[] projection = {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DATE_ADDED
				};

				// the fragment's selection is passed as the raw where clause
				String where=null;
				if (!TextUtils.isEmpty(selection))
				{
					where = selection;
				}
				Cursor cursor =
						context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								projection,
								where,
								null,
								MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " asc");

				int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

				if (cursor.moveToFirst())
				{
					do
					{
						String data = cursor.getString(dataColumn);
						if(FileIconLoader.isGif(data)||FileIconLoader.isWebp(data))
						{
							// In a do-while, continue jumps to the moveToNext condition, so a
							// skipped GIF or WebP row still advances the cursor.
							continue;
						}

						FontFile fontFile = new FontFile(data,
								cursor.getString(dateColumn));


						items.add(fontFile);

					} while (cursor.moveToNext());
				}

				cursor.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return items;
		}

		/**
		 * Maps each parent directory path to the file names in it, with one entry per directory in
		 * first-seen order.
		 */
		public Map<String, ArrayList<String>> groupByFolder(ArrayList<FontFile> fontFiles)
		{
			Map<String, ArrayList<String>> folders
					= new LinkedHashMap<>();

			for (FontFile file : fontFiles)
			{

				File cachedFile = file.getCachedFile();
				String folderName = cachedFile.getParent();
				ArrayList<String> children;
				if (folders.containsKey(folderName))
				{
					children = folders.get(folderName);
				}
				else
				{
					children = new ArrayList<>();
					folders.put(folderName, children);

				}

				// Inserting at index 0 reverses query order within a folder; a.jpg then b.jpg in
				// /x gives ["b.jpg", "a.jpg"].
				children.add(0, cachedFile.getName());

			}
			return folders;
		}

		@Override
		protected Executor getExecutor() {
			return SERIAL_EXECUTOR;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return loadFolderMap(params);
		} 
		
		protected void onFoldersLoaded(Map<String, ArrayList<String>> result)
		{
			// The activity is checked first because the steps below touch views and build
			// FolderBrowsers with it.
			if (getActivity() == null || getActivity().isFinishing())
			{
				return;
			}
			searchingView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);

			loaded = true;
			progressContainer.setVisibility(View.GONE);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) folderList.getLayoutParams();
			// This clears the 50 dp top margin that onPreExecute added to leave room for the
			// progress indicator.
			params.setMargins(0, 0, 0, 0);
			searchingView.setVisibility(View.GONE);

			// A null or empty map shows the no-files image; the indicators above are hidden
			// whatever the result.
			if (result == null || result.size() == 0)
			{
				noFilesView.setVisibility(View.VISIBLE);
			}

			if (isCancelled())
			{
				return;
			}

			// One FolderBrowser per map key, in map order, appended to the list the adapter
			// already holds.
			for (String key : result.keySet())
			{
				ArrayList<String> values = result.get(key);
				String[] names = new String[values.size()];
				values.toArray(names);
				FolderBrowser folder = new FolderBrowser(getActivity(), key, names, null, FolderListFragment.this, null);

				folderItems.add(folder);
			}
			folderAdapter.notifyDataSetChanged();


		}

		@Override
		protected void onPreExecute()
		{
			// The old folders are cleared and the adapter refreshed before the new load, so stale
			// entries do not stay on screen.
			folderItems.clear();
			folderAdapter.notifyDataSetChanged();

			progressBar.setVisibility(View.VISIBLE);
			progressContainer.setVisibility(View.VISIBLE);
			searchingView.setVisibility(View.VISIBLE);
			noFilesView.setVisibility(View.GONE);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) folderList.getLayoutParams();
			// Pushes the list down 50 dp so it sits below the progress container while searching.
			params.setMargins(0, (Utils.dpToPx(getActivity(), 50f)), 0, 0);


		}

		 

		public void cancelTask(boolean mayInterruptIfRunning) {
			cancel(mayInterruptIfRunning);
		}

		protected void reportProgress(SimpleEntry<String, String[]>... files)
		{

		}

		/**
		 * Returns null if cancelled before starting. Otherwise it returns an empty map unless the
		 * query and grouping succeed; Errors and Exceptions are logged separately through
		 * ExceptionReporter.
		 */
		protected Map<String, ArrayList<String>> loadFolderMap(Object... params)
		{
			if (isCancelled())
			{
				return null;
			}
			Map<String, ArrayList<String>> result = new LinkedHashMap<>();
			try
			{

				ArrayList<FontFile> fontFiles = queryFolderImages(getActivity());
				result = groupByFolder(fontFiles);

			}
			catch (Error e)
			{
				ExceptionReporter.logError(getActivity(), e,
						"Error in loading Files And Folder async task ");

			}
			catch (Exception e)
			{
				ExceptionReporter.logException(getActivity(), e,
						"Error in loading Files And Folder async task ");

			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onFoldersLoaded((Map<String, ArrayList<String>>) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values)
		{
			reportProgress((SimpleEntry<String, String[]>[]) values);
		}
	}
	private void loadFolders()
	{
		// The adapter is built once; later loads reuse it and only the backing list is cleared. It
		// is set on the list each time, since a re-created view brings a new list.
		if(folderItems==null)
		{
			folderItems = new ArrayList<>();
			folderAdapter = new FolderInfosAdapter(getActivity(), folderItems,
					new FolderItemClickListener());
		}
		folderList.setAdapter(folderAdapter);


		// An unfinished earlier task is cancelled first, so two loads do not both append to
		// folderItems.
		cancelFolderLoad();
		loadTask = new FolderLoadTask(getActivity());
		loadTask.executeTask(new Object[0]);
	}

	private void closeFolder()
	{
		hideFolderContents();
		selectedFolder = null;
	}

	private void cancelFolderLoad()
	{
		// Only a task that has not finished is cancelled; a finished or absent one is left alone.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			loadTask.cancelTask(true);
		}
	}

	/**
	 * Resets the contents container to fully shown, then fades it out over 250 ms while it grows
	 * to 1.3× and drops 150 px. After 250 ms, HideFolderRunnable brings the folder list back.
	 */
	private void hideFolderContents()
	{
		contentContainer.clearAnimation();
		contentContainer.setAlpha(1f);
		contentContainer.setScaleY(1f);
		contentContainer.setScaleX(1f);
		contentContainer.setTranslationY(0);

		contentContainer.animate().setDuration(250).alpha(0)
						 .scaleX(1.3f).scaleY(1.3f).translationY(150)
						 .setInterpolator(new DecelerateInterpolator());
		new Handler().postDelayed(new HideFolderRunnable(), 250);
		if (selectedFolder != null)
		{
			// The open folder's view is set GONE after 500 ms, once the container's 250 ms
			// fade-out has ended.
			final View v = selectedFolder.createView(inflater, contentContainer);
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					v.setVisibility(View.GONE);
				}
			}, 500);
		}
	}

	/**
	 * Mirrors hideFolderContents: the list shrinks to 0.8×, dims to half alpha and rises 150 px
	 * over 250 ms, after which ShowContentRunnable animates the contents in. The folder's view is
	 * made visible and its recycler set up at once.
	 */
	private void showFolderContents(FolderBrowser folder)
	{

		folderList.clearAnimation();
		folderList.setAlpha(1f);
		folderList.setTranslationY(0);
		folderList.setScaleX(1f);
		folderList.setScaleY(1f);

		folderList.animate().setDuration(250).alpha(0.5f).scaleY(0.8f)
				.scaleX(0.8f).translationY(-150)
				.setInterpolator(new DecelerateInterpolator());
		new Handler().postDelayed(new ShowContentRunnable(), 250);
		View view = folder.createView(inflater, contentContainer);
		view.setVisibility(View.VISIBLE);
		folder.setupRecycler(getActivity(), null);
	}

	class HideFolderRunnable implements Runnable
	{
		@Override
		public void run()
		{
			folderList.clearAnimation();
			// Starts from the state showFolderContents left the list in, so the 500 ms animation
			// reverses it smoothly.
			folderList.setAlpha(0.5f);
			folderList.setScaleX(0.8f);
			folderList.setScaleY(0.8f);
			folderList.setTranslationY(-150);

			folderList.animate().setDuration(500).alpha(1f)
					.scaleX(1f).scaleY(1f).translationY(0)
					.setInterpolator(new DecelerateInterpolator());
		}
	}

	class ShowContentRunnable implements Runnable
	{
		@Override
		public void run()
		{
			contentContainer.clearAnimation();
			// Starts from the state hideFolderContents leaves the container in.
			contentContainer.setAlpha(0f);
			contentContainer.setScaleX(1.3f);
			contentContainer.setScaleY(1.3f);
			contentContainer.setTranslationY(150);

			contentContainer.animate().alpha(1f).setDuration(500)
							.translationY(0)
							.scaleX(1f).scaleY(1f)
							.setInterpolator(new DecelerateInterpolator());
		}
	}

	class FolderItemClickListener implements FolderInfosAdapter.OnFolderSelectedListener
	{
		@Override
		public void onFolderSelected(FolderBrowser folder)
		{
			folder.loadFiles();
			// Files are loaded for every tapped folder, but only one with five or more names
			// opens; a folder of three images stays closed.
			if(folder.names.length>=5)
			{
				openFolder(folder);
			}
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		// The window manager is fetched here because loadData reads the display size from it, and
		// loadData runs after createView.
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_list_image_folders, container, false);
		return rootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		createView(inflater, container);
		// setUp here only binds the views, which loadFolders needs before it touches
		// folderList.
		setUp();
		loadFolders();
		return rootView;
	}

	@Override
	protected void setUp()
	{
		loadData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loaded = false;
		getArguments();
	}

	@Override
	public void onFileSelected(File selected, Drawable preview)
	{
		notifyFileSelected(selected, preview);
	}

	/**
	 * Returns false when the press was used to close an open folder, and true when the caller
	 * should handle back as usual.
	 */
	public boolean handleBackPress(){
		boolean doBack = true;
		if (selectedFolder != null){
			closeFolder();

			doBack = false;
		}
		return doBack;
	}

	@Override
	protected void loadData()
	{
		folderList = (RecyclerView) rootView.findViewById(R.id.rvItemTypeFolders);

		folderList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		folderList.setLayoutManager(layoutManager);
		contentContainer = (FrameLayout) rootView.findViewById(R.id.frItemTypeFolderContentsContainer);

		progressBar = (ProgressBar) rootView.findViewById(R.id.pBarListItemType);
		progressContainer = (LinearLayout) rootView.findViewById(R.id.llProgressBarContainer);
		searchingView = rootView.findViewById(R.id.imgListItemTypeSearchingForFiles);
		noFilesView = rootView.findViewById(R.id.imgListItemTypeNoFilesFound);

		displaySize = new Point();
		windowManager.getDefaultDisplay().getSize(displaySize);

	}
	/**
	 * Only the file is forwarded; the preview drawable is not used.
	 */
	public void notifyFileSelected(File selected, Drawable preview)
	{
		selectionListener.onFileReady(selected);
	}

	@Override
	public void onBackClicked() {
		closeFolder();
	}

	@Override
	public void onDetachedHook() {
		super.onDetachedHook();
		// The listener is dropped and any running load cancelled so nothing reaches the fragment
		// after detach.
		selectionListener = null;
		cancelFolderLoad();
	}
}
