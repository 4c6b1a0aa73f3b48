/*
 * Checks the picture effects under Robolectric: pixel values from the CPU styles on a plain 3×3
 * bitmap, the named GPU filter list, and Picasso loading through RoundedTransformation. Each
 * expected value is the exact result the effect code must keep producing, so a changed colour or
 * size in any of them fails here.
 */
package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obvidex.clockwidget.utils.GPUImageFilterTools;
import com.obvidex.clockwidget.utils.RoundedTransformation;
import com.obvidex.clockwidget.utils.Utils;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.Miletec.BitmapFilter;

/** The rules the effects rest on: the CPU picture styles and the named GPU filter list. */
@RunWith(RobolectricTestRunner.class)
public class ImageEffectsTest {

	@Test
	public void bitmapStylesGreyVintageAndOldPrint() {
		// Every pixel starts the same, so any pixel of a uniform style shows the whole result.
		Bitmap src = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.rgb(200, 100, 50));

		assertEquals(Color.rgb(124, 124, 124), Utils.getGrayScale(src).getPixel(0, 0));
		assertEquals(Color.rgb(164, 146, 104), Utils.getVintageEffect1(src).getPixel(0, 0));

		// This style varies across the bitmap: the centre and the corner are checked separately.
		Bitmap old = Utils.getVintageEffect2(src);
		assertEquals(Color.rgb(204, 112, 52), old.getPixel(1, 1));
		assertEquals(122, Color.red(old.getPixel(0, 0)));

		// Style 5 must hand back the very same bitmap object.
		assertSame(src, BitmapFilter.changeStyle(src, 5));
	}

	@Test
	public void filterNamesAreParallelIncludeVignetteAndGiveFreshFilters() {
		GPUImageFilterTools.FilterList list = GPUImageFilterTools.getSupporterFiltersList(RuntimeEnvironment.getApplication());
		String[] names = GPUImageFilterTools.getFiltersName(list);
		// Names and filter types are parallel lists, so an index from one must be valid in the
		// other.
		assertEquals(list.filters.size(), names.length);
		int vignette = list.names.indexOf("Vignette");
		assertEquals(GPUImageFilterTools.FilterType.VIGNETTE, list.filters.get(vignette));
		// Two lookups by the same name must give two distinct filter objects.
		assertNotSame(Utils.getFilterByName(RuntimeEnvironment.getApplication(), "Vignette"),
				Utils.getFilterByName(RuntimeEnvironment.getApplication(), "Vignette"));
	}

	@Test
	public void roundedCornersLoadThroughPicassoAtTheLongerSide800() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rounded.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap[] loaded = new Bitmap[1];
		// Picasso's get() refuses the main thread
		Thread t = new Thread(() -> {
			try {
				// An exception is swallowed here, leaving loaded[0] null, so the width check then
				// throws.
				loaded[0] = Picasso.with(RuntimeEnvironment.getApplication()).load(photo).transform(new RoundedTransformation(10, 0)).get();
			} catch (Exception e) {
			}
		});
		t.start();
		t.join();
		// The 400×300 source comes back at 800×600: the longer side reaches 800 and the aspect is
		// kept.
		assertEquals(800, loaded[0].getWidth());
		assertEquals(600, loaded[0].getHeight());
	}
}
