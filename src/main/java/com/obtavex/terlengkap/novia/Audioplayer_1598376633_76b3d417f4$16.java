package com.obtavex.terlengkap.novia;

/**
 * Listener passed the activity and the item being resolved, so the result is reported against that
 * item.
 */
final class Audioplayer_1598376633_76b3d417f4$16 implements ItemResolver.ItemResolveListener {
	final Audioplayer_1598376633_76b3d417f4 activity;
	final AudioItem item;

	Audioplayer_1598376633_76b3d417f4$16(Audioplayer_1598376633_76b3d417f4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedItem resolvedItem) {

		Audioplayer_1598376633_76b3d417f4.access$3300(this.activity, this.item, resolvedItem);
	}

	@Override
	public final void onError(String message, int code) {

		// Only codes -3 and -1 update statusMessage. Every other code is dropped.
		if (code == -3 || code == -1) {
			this.activity.statusMessage = message;
		}

	}
}
