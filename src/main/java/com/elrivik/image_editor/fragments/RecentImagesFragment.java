/*
 * Shows recent device images in a three-column grid, grouped under date headers. setUp binds the
 * RecyclerView, builds the grid, the items list and the adapter, and then starts a RecentLoadTask
 * on a thread pool. The task queries up to 300 images (skipping GIF and WebP) newest first and
 * groups them by day string. It then flattens them into a list of DateLabel headers, each followed
 * by its images, which the UI thread appends to the shared items list. Tapping an image sends its
 * cached file to the ExportCallback.
 */
package com.elrivik.image_editor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.icon.FileIconLoader;
import com.elrivik.boilerplate.util.ExceptionReporter;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.image_editor.adapters.ImageInfoAdapter;
import com.elrivik.image_editor.font.DateLabel;
import com.elrivik.image_editor.font.FontFile;
import com.elrivik.image_editor.callback.ExportCallback;
import com.elrivik.wasticker.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Executor;

public class RecentImagesFragment extends BaseViewFragment
{
	/**
	 * bucketToFilter becomes a raw MediaStore where clause; it and the listener live only in
	 * fields.
	 */
	public static RecentImagesFragment newInstance(int pageNumber
			, ExportCallback fileSelectionListener,
			String bucketToFilter)
	{
		RecentImagesFragment frag = new RecentImagesFragment();
		frag.setArguments(new Bundle());
		frag.listener = fileSelectionListener;
		frag.bucketFilter = bucketToFilter;
		return frag;
	}

	GridLayoutManager layoutManager;
	ImageInfoAdapter adapter;
	RecyclerView recyclerView;
	/**
	 * Holds both DateLabel headers and FontFile images; the adapter, HeaderSpanLookup and the task
	 * all share this one list.
	 */
	ArrayList<Object> items;
	String bucketFilter;
	private ExportCallback listener;
	RecentLoadTask loadTask;

	class RecentImageClickListener implements ImageInfoAdapter.OnImageClickListener
	{

		@Override
		public void onImageClicked(FontFile fontFile)
		{
			onImageSelected(fontFile);
		}
	}

	public void onImageSelected(FontFile fontFile)
	{
		listener.onFileReady(fontFile.getCachedFile());
	}



	class HeaderSpanLookup extends GridLayoutManager.SpanSizeLookup
	{

		@Override
		public int getSpanSize(int position)
		{
			// Headers take 3 spans, the whole row in the 3-column grid set up in onPostUpdate, so
			// each date starts on a new row; images take 1.
			Object item = items.get(position);
			if (item instanceof DateLabel)
			{
				return 3;
			}

			return 1;
		}
	}

	class RecentLoadTask extends ExecutorAsyncTask
	{
		@Override
		protected Executor getExecutor() {
			return ThreadPools.taskExecutor;
		}

		protected void onItemsLoaded(ArrayList<Object> items)
		{
			// A cancelled, null or empty result leaves the list as onPreExecute cleared it.
			if (isCancelled() || items == null || items.size() == 0)
			{
				return;
			}

			RecentImagesFragment.this.items.addAll(items);

			adapter.notifyDataSetChanged();
		}

		public void cancelLoad(boolean mayInterruptIfRunning)
		{
			cancel(true);
		}

		protected ArrayList<Object> buildItems(Object... params)
		{

			ArrayList<Object> listItems = new ArrayList<>();
			try
			{
				int maxImageCount = 300;
				ArrayList<FontFile> images = queryRecentImages(getActivity(), bucketFilter,
						maxImageCount);

				LinkedHashMap<String, ArrayList<FontFile>> grouped = new LinkedHashMap<>();
				// The key is the dd-MM-yyyy form of expiryMillis, so images at 09:00 and 21:00 on
				// the same day share one header. Because the query runs newest first and the
				// LinkedHashMap keeps insertion order, groups come out newest day first.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				for (FontFile image : images)
				{
					String key = dateFormat.format(new Date(image.expiryMillis));
					if (!grouped.containsKey(key))
					{
						grouped.put(key, new ArrayList<FontFile>());
					}
					ArrayList<FontFile> group = grouped.get(key);
					group.add(image);
				}

				Set<String> keys = grouped.keySet();

				for (String key : keys)
				{
					try
					{
						ArrayList<FontFile> group = grouped.get(key);
						// The key is parsed back into a Date for the header, along with the
						// group's size. A parse failure drops only that group, thanks to the inner
						// catch.
						DateLabel header = new DateLabel(dateFormat.parse(key), group.size());
						listItems.add(header);

						int count = group.size();

						for (int i = 0; i < count; i++)
						{
							FontFile item = group.get(i);
							// Each image keeps a link to its header.
							item.source = header;
							listItems.add(item);
						}
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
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

			return listItems;

		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return buildItems(params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onItemsLoaded((ArrayList<Object>) result);
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the query, so the grid empties while loading.
			RecentImagesFragment.this.items.clear();
		}

	}

	private void startLoad()
	{
		loadTask = new RecentLoadTask();
		loadTask.executeTask(new Object[0]);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		rootView = inflater.inflate(R.layout.fragment_list_recent_images, container, false);
		return rootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		createView(inflater, container);
		setUp();
		return rootView;
	}

	@Override
	protected void setUp()
	{
		// The order matters: loadData binds recyclerView, onPostUpdate needs it to build the
		// layout, adapter and items list, and startLoad comes last because the task clears and
		// fills that list.
		loadData();
		onPreUpdate();
		onPostUpdate();
		startLoad();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	protected void onPostUpdate()
	{
		super.onPostUpdate();

		recyclerView.setHasFixedSize(true);
		layoutManager = new GridLayoutManager(getActivity(), 3);
		layoutManager.setSpanSizeLookup(new HeaderSpanLookup());

		recyclerView.setLayoutManager(layoutManager);

		// A fresh list is created on each setUp, and the adapter below is built over it.
		items = new ArrayList<Object>();

		adapter = new ImageInfoAdapter(getActivity(), items, recyclerView,
				50, new RecentImageClickListener());
		recyclerView.setAdapter(adapter);

		logMessage("rvImageInfos.setAdapter");
	}

	@Override
	protected void loadData()
	{
		recyclerView = (RecyclerView) rootView.findViewById(R.id.rvImageInfos);
	}

	@Override
	public void onDetachedHook() {
		super.onDetachedHook();
		listener = null;
		// Cancelling and clearing the task keeps a late result from being added after detach.
		if (loadTask != null) {
			loadTask.cancelLoad(true);
			loadTask = null;
		}
	}

	/**
	 * Returns up to maximum images, newest first, as FontFiles; a maximum of 0 or less becomes
	 * 300. GIF and WebP rows are skipped and do not count toward the limit, so with maximum 2 and
	 * rows gif, jpg, png, jpg, the result is the first jpg and the png. Any outer failure is
	 * logged, and the images gathered so far are returned.
	 */
	public static ArrayList<FontFile> queryRecentImages(Context context, String bucketFilter, int maximum)
	{
		ArrayList<FontFile> items = new ArrayList<>();
		try
		{
			maximum = maximum <= 0 ? 300 : maximum;

			String[] projection = {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_ADDED
			};
			// the filter is passed as the raw where clause
			String selection =
					null;
			if (!TextUtils.isEmpty(bucketFilter))
			{
				selection = bucketFilter;
			}
			Cursor cursor =
			context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection,
					selection,
					null,
					MediaStore.Images.Media.DATE_ADDED + " desc");
					 

			int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

			if (cursor.moveToFirst())
			{
				do
				{
					// A failure on one row skips only that row; continue inside this try still
					// reaches moveToNext.
					try
					{
						String data = cursor.getString(dataColumn);
						if(FileIconLoader.isGif(data)||FileIconLoader.isWebp(data))
						{
							continue;
						}

						FontFile fontFile = new FontFile(data, cursor.getString(dateColumn));
						items.add(fontFile);

						// Stops once maximum images have been taken.
						maximum--;
						if(maximum<=0)
						{
							break;
						}
					}
					catch (Exception e)
					{
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
		catch (Exception e)
		{
			ExceptionReporter.logException(context, e,
					"Error in Recent getImages  ");

		}

		return items;
	}
}
