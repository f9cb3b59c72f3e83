/*
 * A RecyclerView that removes its adapter whenever it is detached from its window, so a list that
 * is off screen keeps no adapter attached.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the current item views along with the adapter.
		swapAdapter(null, true);
	}
}
