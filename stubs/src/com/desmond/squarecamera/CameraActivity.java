/*
 * A device stand-in replacing SquareCamera's CameraActivity (com.desmond.squarecamera, not served
 * by any registry). There is no camera here: a "shot" is a square picture drawn from the current
 * time (a colour gradient with the time written on it), saved as a JPEG file in the app's
 * pictures folder, and its file Uri is returned in the result's data, as the camera screen does.
 */
package com.desmond.squarecamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends Activity {

	private static final int SIZE = 640;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			File photo = takePicture(new Date());
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private File takePicture(Date when) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float hue = (when.getTime() / 1000) % 360;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new LinearGradient(0, 0, SIZE, SIZE,
				Color.HSVToColor(new float[]{hue, 0.6f, 0.9f}),
				Color.HSVToColor(new float[]{(hue + 120) % 360, 0.8f, 0.4f}), Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, SIZE, SIZE, paint);
		paint.setShader(null);
		paint.setColor(Color.WHITE);
		paint.setTextSize(SIZE / 10f);
		paint.setTextAlign(Paint.Align.CENTER);
		String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(when);
		canvas.drawText(stamp, SIZE / 2f, SIZE / 2f, paint);

		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = getFilesDir();
		}
		dir.mkdirs();
		File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(when) + ".jpg");
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file;
	}
}
