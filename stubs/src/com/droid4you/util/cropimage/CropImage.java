/*
 * A plain stand-in replacing the droid4you CropImage screen (com.droid4you.util.cropimage, a
 * source-only library with no artifact). The app starts it only below API 21, which its minimum
 * SDK rules out. It crops the "image-path" file to the centred aspectX:aspectY area and, with
 * "return-data", returns the JPEG bytes under "image".
 */
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bitmap bitmap = BitmapFactory.decodeFile(intent.getStringExtra("image-path"));
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);
		int width = bitmap.getWidth();
		int height = Math.min(bitmap.getHeight(), Math.max(1, width * aspectY / aspectX));
		width = Math.max(1, Math.min(width, height * aspectX / aspectY));
		Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
				(bitmap.getHeight() - height) / 2, width, height);

		Intent data = new Intent();
		if (intent.getBooleanExtra("return-data", false)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			cropped.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
			data.putExtra("image", bytes.toByteArray());
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
