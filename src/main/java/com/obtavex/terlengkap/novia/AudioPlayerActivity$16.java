package com.obtavex.terlengkap.novia;

/**
 * Resolution callback bound to one activity and one item.
 */
final class AudioPlayerActivity$16 implements ItemResolver.ItemResolveListener {
	final AudioPlayerActivity activity;
	final AudioItem item;

	AudioPlayerActivity$16(AudioPlayerActivity audioPlayerActivity,
			AudioItem item) {
		this.activity = audioPlayerActivity;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedItem result) {
		AudioPlayerActivity.access$3300(this.activity, this.item, result);
	}

	@Override
	public final void onError(String message, int kind) {
		// Only kinds -3 and -1 store the message. Other kinds are dropped and change nothing.
		if (kind == -3 || kind == -1) {
			this.activity.errorMessage = message;
		}
	}
}
