/*
 * A small stand-in replacing the edmodo Android-Image-Cropper library's crop screen (not served by
 * any registry). It has no crop window to drag: it takes the largest centred area of the source
 * image with the asked aspect ratio, writes it as a JPEG file and returns that file's Uri
 * (CropImage.getActivityResult(data).getUri()). An unreadable source gives RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
		boolean fix = intent.getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false);
		int aspectX = intent.getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_X, 1);
		int aspectY = intent.getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, 1);

		Uri result = null;
		try {
			Bitmap bitmap = decode(source);
			if (bitmap != null) {
				result = save(fix ? centreCrop(bitmap, aspectX, aspectY) : bitmap);
			}
		} catch (IOException | OutOfMemoryError ignored) {
		}

		if (result == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private Bitmap decode(Uri source) throws IOException {
		if (source == null) {
			return null;
		}
		InputStream in = getContentResolver().openInputStream(source);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/** The largest area with ratio aspectX:aspectY, centred in the image. */
	static Bitmap centreCrop(Bitmap bitmap, int aspectX, int aspectY) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cropWidth = width;
		int cropHeight = (int) ((long) width * aspectY / aspectX);
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = (int) ((long) height * aspectX / aspectY);
		}
		cropWidth = Math.max(1, cropWidth);
		cropHeight = Math.max(1, cropHeight);
		return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
	}

	private Uri save(Bitmap bitmap) throws IOException {
		File dir = new File(getCacheDir(), "cropped");
		dir.mkdirs();
		File file = File.createTempFile("cropped", ".jpg", dir);
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} finally {
			out.close();
		}
		return Uri.fromFile(file);
	}
}
