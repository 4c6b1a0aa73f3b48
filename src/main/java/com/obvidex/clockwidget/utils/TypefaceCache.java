package com.obvidex.clockwidget.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Keeps one Typeface per asset path, since creating a font from assets is slow and each call
 * would load it again. Safe to call from background threads.
 */
public class TypefaceCache {
	private static final HashMap<String, Typeface> CACHE = new HashMap<String, Typeface>();

	public static Typeface get(AssetManager manager, String assetPath) {
		synchronized (CACHE) {
			Typeface typeface = CACHE.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(manager, assetPath);
				} catch (Exception e) {
					return null;
				}
				CACHE.put(assetPath, typeface);
			}
			return typeface;
		}
	}
}
