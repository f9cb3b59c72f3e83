package com.tortalio.ofisialsongasiangames2018;

/**
 * Listener for the track info lookup
 */
final class Audio348368_TrackInfoListener implements TrackInfoListener {

	Audio348368_TrackInfoListener(final Audio348368 parent, final AudioItem audioItem) {
		outer = parent;
		this.audioItem = audioItem;
	}

	/**
	 * Fill in the track info and show the track info dialog.
	 * 
	 * @param trackInfo
	 *            the track info, or null if there is none
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. When there is no info, empty strings are
		// stored rather than null.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		// showingTrackInfo is set after every field is filled and before showDialog(2).
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	final Audio348368 outer;
	final AudioItem audioItem;

}
