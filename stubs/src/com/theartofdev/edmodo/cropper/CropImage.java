/*
 * A small stand-in replacing the edmodo Android-Image-Cropper library's CropImage entry point
 * (com.theartofdev.edmodo:android-image-cropper, not served by any registry). Only the members the
 * app calls: activity(Uri) with setFixAspectRatio / setAspectRatio / start(Activity), the request
 * code and getActivityResult(Intent).getUri(). The work is done by CropImageActivity.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

	static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	static final String CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
	static final String CROP_IMAGE_EXTRA_ASPECT_RATIO_X = "CROP_IMAGE_EXTRA_ASPECT_RATIO_X";
	static final String CROP_IMAGE_EXTRA_ASPECT_RATIO_Y = "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y";
	static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

	private CropImage() {
	}

	/** Starts building the crop request for the image at uri. */
	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/** The result a CropImageActivity delivered in onActivityResult, or null without data. */
	public static ActivityResult getActivityResult(Intent data) {
		if (data == null) {
			return null;
		}
		return new ActivityResult((Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT));
	}

	public static final class ActivityBuilder {
		private final Uri mSource;
		private boolean mFixAspectRatio;
		private int mAspectRatioX = 1;
		private int mAspectRatioY = 1;

		private ActivityBuilder(Uri source) {
			mSource = source;
		}

		public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
			mFixAspectRatio = fixAspectRatio;
			return this;
		}

		public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
			mAspectRatioX = aspectRatioX;
			mAspectRatioY = aspectRatioY;
			return this;
		}

		public void start(Activity activity) {
			Intent intent = new Intent(activity, CropImageActivity.class);
			intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, mSource);
			intent.putExtra(CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, mFixAspectRatio);
			intent.putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_X, mAspectRatioX);
			intent.putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, mAspectRatioY);
			activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static final class ActivityResult {
		private final Uri mUri;

		ActivityResult(Uri uri) {
			mUri = uri;
		}

		/** The file the cropped image was written to. */
		public Uri getUri() {
			return mUri;
		}
	}
}
