package com.tortalio.ofisialsongasiangames2018;

/**
 * Show the track info dialog without any looked-up track info.
 */
final class Audio348368$18 implements Runnable {

	Audio348368$18(final Audio348368 parent, final AudioItem audioItem) {
		outer = parent;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio348368.access$4300(outer);
		Audio348368.access$4500(outer);
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		Audio348368.access$4100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio348368 outer;
	final AudioItem audioItem;

}
