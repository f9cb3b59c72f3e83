package com.tortalio.ofisialsongasiangames2018;

/**
 * Listener for the track metadata lookup
 */
final class Audio348368_MetadataListener implements MetadataTask.Listener {

	Audio348368_MetadataListener(final Audio348368 parent, final AudioItem audioItem) {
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
		outer.onTrackInfoLoaded(audioItem, track);
	}

	/**
	 * Keep the failed URL only for a bad page or a failed connection.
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
		case MetadataTask.ERROR_BAD_PAGE:
		case MetadataTask.ERROR_CONNECTION:
			outer.lastBadHtml = audioItem.url;
			break;
		}
	}

	final Audio348368 outer;
	final AudioItem audioItem;

}
