package com.obvidex.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obvidex.clockwidget.utils.GPUImageFilterTools;
import com.obvidex.clockwidget.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.Miletec.BitmapFilter;

/** The rules the effects rest on: the CPU picture styles and the named GPU filter list. */
@RunWith(RobolectricTestRunner.class)
public class ImageEffectsTest {

	@Test
	public void bitmapStylesGreyVintageAndOldPrint() {
		Bitmap src = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.rgb(200, 100, 50));

		assertEquals(Color.rgb(124, 124, 124), Utils.getGrayScale(src).getPixel(0, 0));
		assertEquals(Color.rgb(164, 146, 104), Utils.getVintageEffect1(src).getPixel(0, 0));

		Bitmap old = Utils.getVintageEffect2(src);
		assertEquals(Color.rgb(204, 112, 52), old.getPixel(1, 1));
		assertEquals(122, Color.red(old.getPixel(0, 0)));

		assertSame(src, BitmapFilter.changeStyle(src, 5));
	}

	@Test
	public void filterNamesAreParallelIncludeVignetteAndGiveFreshFilters() {
		GPUImageFilterTools.FilterList list = GPUImageFilterTools.getSupporterFiltersList(RuntimeEnvironment.getApplication());
		String[] names = GPUImageFilterTools.getFiltersName(list);
		assertEquals(list.filters.size(), names.length);
		int vignette = list.names.indexOf("Vignette");
		assertEquals(GPUImageFilterTools.FilterType.VIGNETTE, list.filters.get(vignette));
		assertNotSame(Utils.getFilterByName(RuntimeEnvironment.getApplication(), "Vignette"),
				Utils.getFilterByName(RuntimeEnvironment.getApplication(), "Vignette"));
	}
}
