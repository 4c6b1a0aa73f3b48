/*
 * Lets the user check device photos in a three-column grid and returns their paths to the caller.
 * Photos are read from MediaStore on a background task and handed to the adapter when loading
 * ends. Each check or uncheck in the grid calls back into onCheckedChanged, which keeps the
 * ordered path list, enforces the cap and refreshes the Done button. Done returns a copy of that
 * list. The camera button, shared with the adapter, ends the activity with its own result code and
 * no data.
 */
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.photoselector.R;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the device's photos (MediaStore). At most "key_max" of them can be checked; Done returns
 * RESULT_OK with "photos", the checked files' paths in the order they were checked. The camera
 * button returns RESULT_FIRST_USER so the caller opens the camera instead.
 */
public class PhotoSelectorActivity extends Activity implements PhotoItem.onPhotoItemCheckedListener {

	private static final String KEY_MAX = "key_max";
	private static final String KEY_PHOTOS = "photos";

	/**
	 * Read once in onCreate; 10 when the starting intent has no "key_max" extra.
	 */
	private int maxImage;
	private final ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
	/**
	 * Paths, not PhotoModel objects, in check order; removal matches by string equality.
	 */
	private final ArrayList<String> selected = new ArrayList<String>();
	private PhotoSelectorRvAdapter adapter;
	private Button btnDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoselector);
		maxImage = getIntent().getIntExtra(KEY_MAX, 10);

		// PhotoItemHolder loads the thumbnails through Universal-Image-Loader.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		btnDone = (Button) findViewById(R.id.btn_done_ps);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// A copy, so the result does not share the list that later check changes would
				// alter.
				data.putExtra(KEY_PHOTOS, new ArrayList<String>(selected));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		View.OnClickListener cameraListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_FIRST_USER);
				finish();
			}
		};
		findViewById(R.id.btn_camera_ps).setOnClickListener(cameraListener);

		RecyclerView grid = (RecyclerView) findViewById(R.id.rv_photos_ps);
		grid.setLayoutManager(new GridLayoutManager(this, 3));
		// The adapter starts on the empty photos list and also gets the screen width in pixels and
		// the camera listener; the grid fills only when update() runs.
		adapter = new PhotoSelectorRvAdapter(this, photos, getResources().getDisplayMetrics().widthPixels,
				this, null, cameraListener);
		grid.setAdapter(adapter);
		// Before loading ends, Done shows zero of the cap and is disabled.
		updateDone();

		// The query runs off the main thread; onPostExecute hands the result to the adapter back
		// on the main thread.
		new AsyncTask<Void, Void, ArrayList<PhotoModel>>() {
			@Override
			protected ArrayList<PhotoModel> doInBackground(Void... params) {
				return loadPhotos();
			}

			@Override
			protected void onPostExecute(ArrayList<PhotoModel> result) {
				adapter.update(result);
			}
		}.execute();
	}

	/** The device's images that still exist as files, newest first. */
	private ArrayList<PhotoModel> loadPhotos() {
		ArrayList<PhotoModel> list = new ArrayList<PhotoModel>();
		// Only the file path column is read, newest DATE_ADDED first; a null cursor gives an empty
		// list.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return list;
		}
		try {
			int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(column);
				// Rows with a null path, or whose file no longer exists, are left out.
				if (path != null && new File(path).isFile()) {
					list.add(new PhotoModel(path));
				}
			}
		} finally {
			// Closes the cursor even when getColumnIndexOrThrow throws.
			cursor.close();
		}
		return list;
	}

	@Override
	public void onCheckedChanged(final PhotoModel photoModel, CompoundButton buttonView, boolean isChecked) {
		// With a cap of 3 and three paths held, a fourth check shows the toast, leaves the list at
		// three and clears that box afterwards.
		if (!isChecked) {
			selected.remove(photoModel.getOriginalPath());
		} else if (selected.size() < maxImage) {
			selected.add(photoModel.getOriginalPath());
		} else {
			Toast.makeText(this, getString(R.string.ps_max_photos, maxImage), Toast.LENGTH_SHORT).show();
			// Undone after the holder has finished handling this check.
			buttonView.post(new Runnable() {
				@Override
				public void run() {
					photoModel.unselect();
				}
			});
		}
		// Runs on every branch, so the button text and enabled state always match the list size.
		updateDone();
	}

	private void updateDone() {
		btnDone.setText(getString(R.string.ps_done, selected.size(), maxImage));
		btnDone.setEnabled(!selected.isEmpty());
	}
}
