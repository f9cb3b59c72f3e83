package com.tortalio.ofisialsongasiangames2018;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 decodes bitmaps at four bytes per pixel, keeping full colour and alpha.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
