package com.mellazo.anasid.afasy;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sets a drawable on an ImageView, decoded at the smallest power-of-two scale that still covers
 * the screen, so that large background images don't use more memory than they can show.
 */
final class ImageLoader {
	static void load(ImageView view, Resources resources, int drawableRes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass allocates no pixels; it only fills outWidth and outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, drawableRes, options);
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int sample = 1;
		// Both sides must still cover the screen. A 4320x7680 image on a 1080x1920 screen gives 2,
		// then 4 (1080x1920), and stops before 8 (540 < 1080).
		while (options.outWidth / (sample * 2) >= metrics.widthPixels
				&& options.outHeight / (sample * 2) >= metrics.heightPixels) {
			sample *= 2;
		}
		// Fresh options, so inJustDecodeBounds is off and the second decode returns pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableRes, options);
		// A failed decode leaves the view as it was.
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}
}
