/*
 * Covers the slideshow of background pictures. Photos placed in the media store are picked in
 * PhotoSelectorActivity, cropped by CropImageActivity and stored as Slide rows. They are then
 * reordered and deleted on MySlideConfigure and rotated over time by Settings.getBackgroundUrl.
 * Each test gets its own StandInServer and a fresh Settings whose slide table is emptied, with
 * storage permissions granted for the picker. Waiting goes through Screens.settle. threeSlides
 * builds slides directly through Settings when a test does not need the picker.
 */
package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.obvidex.clockwidget.adapters.SlidesAdapter;
import com.obvidex.clockwidget.config.Settings;
import com.obvidex.clockwidget.models.db.Slide;
import com.obvidex.clockwidget.models.db.SlideDao;
import com.obvidex.clockwidget.utils.ImageLoader;
import com.photoselector.ui.PhotoSelectorActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SlidesTest {
	Context ctx;
	Settings settings;
	/**
	 * Started per test in setUp and stopped in tearDown.
	 */
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = StandInServer.start(0);
		Settings.destroy();
		settings = Settings.getInstance(ctx);
		settings.setServerUrl(server.getBaseUrl());
		// the slide database is opened once per process
		settings.getDaoSession().getSlideDao().deleteAll();
		// Each test starts with the slideshow off, so turning it on or off is observable.
		settings.setSlideShowOn(false);
		// Granted up front so code that checks these permissions finds them held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Photos on the device: images entered in the media store, written at the paths it gives. */
	List<String> placePhotos(int... sizes) throws Exception {
		List<String> paths = new ArrayList<>();
		// Sizes come in width, height pairs, so the loop steps by two; (800, 600, 300, 900) makes
		// an 800×600 and a 300×900 photo.
		for (int i = 0; i < sizes.length; i += 2) {
			ContentValues row = new ContentValues();
			// The name uses the loop index, so names run photo0, photo2 and so on.
			row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".png");
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			row.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
			Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			// The DATA column gives the path the media store assigned; the image is written there
			// so the row and the file agree.
			try (Cursor c = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
				c.moveToFirst();
				paths.add(c.getString(0));
			}
			File f = new File(paths.get(paths.size() - 1));
			// Parent folders may not exist yet in the test file system.
			f.getParentFile().mkdirs();
			// A blank RGB image of the given size is written, so only its dimensions carry meaning
			// for the crop check.
			ImageIO.write(new BufferedImage(sizes[i], sizes[i + 1], BufferedImage.TYPE_INT_RGB), "png", f);
		}
		return paths;
	}

	/** Opens the picker with the given intent, checks the photos at the given positions. */
	PhotoSelectorActivity pick(Intent intent, int... positions) {
		PhotoSelectorActivity picker = Robolectric.buildActivity(PhotoSelectorActivity.class, intent).setup().get();
		RecyclerView grid = (RecyclerView) picker.findViewById(com.photoselector.R.id.rv_photos_ps);
		// Waits until the picker's grid has photos before laying it out.
		Screens.settle(() -> grid.getAdapter().getItemCount() > 0);
		// The grid is measured and laid out by hand at 1080×1920; a RecyclerView that was never
		// laid out has no view holders for findViewHolderForAdapterPosition to return.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		for (int p : positions) {
			grid.findViewHolderForAdapterPosition(p).itemView.findViewById(com.photoselector.R.id.cb_photo_lpsi).performClick();
			// Settling after each click lets the selection update before the next one.
			Screens.settle();
		}
		// Done sets the picker's result, which callers read through its shadow.
		picker.findViewById(com.photoselector.R.id.btn_done_ps).performClick();
		return picker;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void twoPickedPhotosAreCroppedStoredAsSlidesAndStartTheSlideshow() throws Exception {
		// One wide and one tall photo, so the crop must reach the same ratio from either shape.
		List<String> photos = placePhotos(800, 600, 300, 900);
		Activity main = Robolectric.buildActivity(CategoryConfigure.class).setup().get();
		main.findViewById(R.id.from_local).performClick();
		// The picker intent is the one the main screen started, replayed here in its own activity.
		Intent pickIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		ShadowActivity picker = shadowOf(pick(pickIntent, 0, 1));
		assertEquals(Activity.RESULT_OK, picker.getResultCode());
		assertEquals(new HashSet<>(photos), new HashSet<>((List<String>) picker.getResultIntent().getSerializableExtra("photos")));
		// Feeding the result back makes the main screen start one crop per picked photo, in turn.
		shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, picker.getResultIntent());

		for (int i = 1; i <= 2; i++) {
			Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
			// Only create() is run, and the crop result is read straight from it.
			ShadowActivity crop = shadowOf(Robolectric.buildActivity(CropImageActivity.class, cropIntent).create().get());
			Uri cropped = CropImage.getActivityResult(crop.getResultIntent()).getUri();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(cropped.getPath(), o);
			// Expected width-to-height ratio is 600 over 394 or 192 depending on layout, within
			// 0.05. For example, 600/192 = 3.125 and 600/394 ≈ 1.52.
			assertEquals(600f / (settings.isLargeLayout() ? 394 : 192), o.outWidth / (float) o.outHeight, 0.05f);
			// Returning the crop result makes the main screen store the slide and move on.
			shadowOf(main).receiveResult(cropIntent, crop.getResultCode(), crop.getResultIntent());
			final int n = i;
			// After the first crop, wait for the second crop to start; after the second, wait for
			// the slideshow to turn on. n copies i because the lambda needs an effectively final
			// value.
			Screens.settle(() -> n == 2 ? settings.isSlideShowOn() : shadowOf(main).peekNextStartedActivityForResult() != null);
		}
		List<Slide> slides = settings.getSlideList();
		assertEquals(2, slides.size());
		// Each slide's image must exist as a cached background file.
		for (Slide s : slides)
			assertTrue(new ImageLoader(ctx).getBackgroundFile(s.getImage()).exists());
		assertTrue(settings.isSlideShowOn());
	}

	/** Three stored slides of the current layout, in order, their pictures saved as a crop does. */
	List<Slide> threeSlides() {
		String[] names = { "a", "b", "c" };
		for (int i = 0; i < 3; i++) {
			String url = "http://imagehost.example/" + names[i] + ".jpg";
			// Caches a bitmap under the URL, as a crop would, so a local file exists for each
			// slide's image.
			settings.saveBmp(Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888), url);
			// The index argument sets the order a, b, c.
			settings.saveBackgroundUrl(url, i);
		}
		// Turned on so tests can see deleting every slide turn it off.
		settings.setSlideShowOn(true);
		return settings.getSlideList();
	}

	List<String> images() {
		List<String> names = new ArrayList<>();
		for (Slide s : settings.getSlideList())
			names.add(s.getImage().substring(s.getImage().lastIndexOf('/') + 1));
		return names;
	}

	@Test
	public void slidesAreReorderedAndDeletedOnTheSlidesScreen() throws Exception {
		threeSlides();
		Activity screen = Robolectric.buildActivity(MySlideConfigure.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.shareList);
		Screens.settle(() -> list.getAdapter() != null);
		SlidesAdapter adapter = (SlidesAdapter) list.getAdapter();
		assertEquals(3, adapter.getItemCount());
		// the preview shows the slide with no widget service running
		View frame = screen.findViewById(R.id.timeframe);
		Screens.settle(() -> frame.getBackground() instanceof BitmapDrawable);
		assertTrue(frame.getBackground() instanceof BitmapDrawable);

		// Moving position 0 to 1 swaps a and b. images() reads Settings, so this also checks the
		// new order was stored.
		adapter.onViewMoved(0, 1);
		assertEquals(Arrays.asList("b.jpg", "a.jpg", "c.jpg"), images());
		// Deleting c leaves two slides, so the slideshow stays on.
		adapter.onViewSwiped(2);
		assertEquals(Arrays.asList("b.jpg", "a.jpg"), images());
		assertTrue(settings.isSlideShowOn());
		// Removing the remaining two empties the list.
		adapter.onViewSwiped(0);
		adapter.onViewSwiped(0);
		assertEquals(0, adapter.getItemCount());
		assertFalse(settings.isSlideShowOn());
		assertFalse(settings.getBackgroundUrl().startsWith("http"));
	}

	void minutesAgo(int minutes) {
		// Back-dates the last index change by the given minutes plus one second, so a read right
		// after sees at least that much time passed; 5 gives 301,000 ms ago.
		ctx.getSharedPreferences("com.obvidex.clockwidget.com_preferences", 0).edit()
				.putLong("LastBackgroundIndexUpdate", System.currentTimeMillis() - minutes * 60000L - 1000).commit();
	}

	@Test
	public void backgroundAdvancesAfterTheSpeedsMinutesAndWraps() {
		// a slide of the other layout, first in order, must not show in this one
		Slide other = new Slide();
		other.setImage("http://imagehost.example/other.jpg");
		other.setLarge(!settings.isLargeLayout());
		SlideDao dao = settings.getDaoSession().getSlideDao();
		// Inserted before threeSlides so it comes first in stored order.
		dao.insert(other);
		List<Slide> slides = threeSlides();
		// With speed 5, a read after 4 minutes keeps the current slide and one after 5 advances
		// it.
		settings.setSlideshowSpeed(5);
		// Starts from slide a's own stored index rather than from zero.
		settings.setBackgroundIndex(slides.get(0).getIndex());
		minutesAgo(4);
		assertEquals("http://imagehost.example/a.jpg", settings.getBackgroundUrl());
		// Each 5-minute step moves one slide; after c it wraps to a, passing over the other
		// layout's slide.
		for (String next : new String[] { "b", "c", "a", "b" }) {
			minutesAgo(5);
			assertEquals("http://imagehost.example/" + next + ".jpg", settings.getBackgroundUrl());
			// The second read sees no time passed, so the read that advances must also reset the
			// update time; without that the slide would skip ahead.
			assertEquals("http://imagehost.example/" + next + ".jpg", settings.getBackgroundUrl());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theSelectionIsCappedAtKeyMax() throws Exception {
		// Three photos, while key_max allows only two to be picked.
		List<String> photos = placePhotos(100, 100, 120, 100, 140, 100);
		Intent intent = new Intent(ctx, PhotoSelectorActivity.class).putExtra("key_max", 2);
		PhotoSelectorActivity activity = pick(intent, 0, 1, 2);
		RecyclerView grid = (RecyclerView) activity.findViewById(com.photoselector.R.id.rv_photos_ps);
		for (int p = 0; p < 3; p++) {
			CheckBox box = (CheckBox) grid.findViewHolderForAdapterPosition(p).itemView.findViewById(com.photoselector.R.id.cb_photo_lpsi);
			// The first two boxes are checked and the third click was refused.
			assertEquals(p < 2, box.isChecked());
		}
		ShadowActivity picker = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, picker.getResultCode());
		List<String> picked = (List<String>) picker.getResultIntent().getSerializableExtra("photos");
		// Two distinct paths, all from the placed photos.
		assertEquals(2, new HashSet<>(picked).size());
		assertTrue(photos.containsAll(picked));
	}
}
