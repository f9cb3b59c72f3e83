package com.tortalio.ofisialsongasiangames2018;

/**
 * Listener for the track info lookup
 */
final class Audio348368$17 implements TrackInfoListener {

	Audio348368$17(final Audio348368 parent, final AudioItem audioItem) {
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
		Audio348368.access$4300(outer);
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
		Audio348368.access$4100(outer);
		// showingTrackInfo is set after every field is filled and before showDialog(2).
		outer.showingTrackInfo = true;
		Audio348368.access$4500(outer);
		outer.showDialog(2);
	}

	final Audio348368 outer;
	final AudioItem audioItem;

}
