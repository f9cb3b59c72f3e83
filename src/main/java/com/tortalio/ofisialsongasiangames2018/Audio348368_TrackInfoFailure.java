package com.tortalio.ofisialsongasiangames2018;

import android.widget.Toast;

final class Audio348368_TrackInfoFailure implements Runnable {

	Audio348368_TrackInfoFailure(final Audio348368 parent) {
		outer = parent;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Show a toast to inform the user of the failure to get the track info
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio348368 outer;

}
