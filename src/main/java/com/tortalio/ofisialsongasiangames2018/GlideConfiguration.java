/*
 * A Glide module that asks Glide to decode images as ARGB_8888 and registers no extra components.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
