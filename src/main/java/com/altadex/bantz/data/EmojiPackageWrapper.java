/*
 * Wraps an EmojiPackage and starts Glide downloads of its image and both tab icons as soon as it
 * is built. Each download lands in a Bitmap field through its own SimpleTarget callback. Each
 * getter sets the cached bitmap on the ImageView once it has arrived. Until then, the getter loads
 * the same URL straight into the view. The fields stay null until their callbacks fire, so a
 * getter may be called before or after its prefetch completes.
 */
package com.altadex.bantz.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class EmojiPackageWrapper  {

	EmojiPackage emojiPackage;

	public EmojiPackage getEmojiPackage() {
		return emojiPackage;
	}

	// Starts loading all bitmaps of the package up front,
	// so they are ready when the package is shown
	public EmojiPackageWrapper(Context context, EmojiPackage parsePackage) {
		emojiPackage = parsePackage;
		// Field initializers run before the constructor body, so the three targets already exist
		// here. An image field that is absent is simply skipped.
		if (emojiPackage.getImage() != null) {
			Glide.with(context)
				.load(emojiPackage.getImage().getUrl())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(targetImage);
		}
		if (emojiPackage.getTabIconActive() != null) {
			Glide.with(context)
				.load(emojiPackage.getTabIconActive().getUrl())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(targetActive);
		}
		if (emojiPackage.getTabIconInactive() != null) {
			Glide.with(context)
				.load(emojiPackage.getTabIconInactive().getUrl())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(targetInactive);
		}
	}

	/**
	 * Each field is null until its matching target's onResourceReady stores the decoded bitmap.
	 */
	Bitmap image, tabIconActive, tabIconInactive;

	SimpleTarget targetImage = new SimpleTarget<GlideBitmapDrawable>() {
		@Override
		public void onResourceReady(final GlideBitmapDrawable resource, GlideAnimation glideAnimation) {
			image = resource.getBitmap();
		}
	};

	SimpleTarget targetActive = new SimpleTarget<GlideBitmapDrawable>() {
		@Override
		public void onResourceReady(final GlideBitmapDrawable resource, GlideAnimation glideAnimation) {
			tabIconActive = resource.getBitmap();
		}
	};

	SimpleTarget targetInactive = new SimpleTarget<GlideBitmapDrawable>() {
		@Override
		public void onResourceReady(final GlideBitmapDrawable resource, GlideAnimation glideAnimation) {
			tabIconInactive = resource.getBitmap();
		}
	};

	public void getImage(Context context, ImageView imageView) {
		if (image != null) {
			imageView.setImageBitmap(image);
		} else if (emojiPackage.getImage() != null){
			Glide.with(context)
				.load(emojiPackage.getImage().getUrl())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(imageView);
		}
	}

	public void getTabIconActive(Context context, ImageView imageView) {
		if (tabIconActive != null) {
			imageView.setImageBitmap(tabIconActive);
		} else if (emojiPackage.getTabIconActive() != null){
			Glide.with(context)
				.load(emojiPackage.getTabIconActive().getUrl())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(imageView);
		}
	}

	public void getTabIconInactive(Context context, ImageView imageView) {
		if (tabIconInactive != null) {
			imageView.setImageBitmap(tabIconInactive);
		} else if (emojiPackage.getTabIconInactive() != null){
			Glide.with(context)
				.load(emojiPackage.getTabIconInactive().getUrl())
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(imageView);
		}
	}
}
