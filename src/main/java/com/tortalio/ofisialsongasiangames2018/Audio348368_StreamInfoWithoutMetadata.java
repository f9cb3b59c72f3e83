/*
 * Fills the track info fields from the audio item alone, with its title and description and every
 * other field empty, and shows dialog 2 after removing dialog 3.
 */
package com.tortalio.ofisialsongasiangames2018;

/**
 * Show the track info dialog without any looked-up track info.
 */
final class Audio348368_StreamInfoWithoutMetadata implements Runnable {

	Audio348368_StreamInfoWithoutMetadata(final Audio348368 parent, final AudioItem audioItem) {
		outer = parent;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// No lookup is left pending once the dialog opens.
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio348368 outer;
	final AudioItem audioItem;

}
