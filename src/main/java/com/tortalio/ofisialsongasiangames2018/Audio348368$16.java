package com.tortalio.ofisialsongasiangames2018;

/**
 * Listener for the track metadata lookup
 */
final class Audio348368$16 implements MetadataTask.Listener {

	Audio348368$16(final Audio348368 parent, final AudioItem audioItem) {
		outer = parent;
		this.audioItem = audioItem;
	}

	/**
	 * Pass the metadata on to the activity.
	 * 
	 * @param track
	 *            metadata for the track
	 */
	@Override
	public final void onMetadata(TrackMetadata track) {
		// The audio item is passed along with the metadata it was requested for.
		Audio348368.access$2700(outer, audioItem, track);
	}

	/**
	 * Keep the failed URL only for the error statuses -3 and -1.
	 * 
	 * @param message
	 *            error message
	 * @param status
	 *            error status
	 */
	@Override
	public final void onError(final String message, final int status) {
		// Other statuses are dropped and leave any earlier lastBadHtml unchanged.
		switch (status) {
		case -3:
		case -1:
			outer.lastBadHtml = audioItem.url;
			break;
		}
	}

	final Audio348368 outer;
	final AudioItem audioItem;

}
