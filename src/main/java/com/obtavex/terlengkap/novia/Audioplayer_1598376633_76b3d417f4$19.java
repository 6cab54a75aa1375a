package com.obtavex.terlengkap.novia;

import android.widget.Toast;

final class Audioplayer_1598376633_76b3d417f4$19 implements Runnable {
	final Audioplayer_1598376633_76b3d417f4 activity;

	Audioplayer_1598376633_76b3d417f4$19(Audioplayer_1598376633_76b3d417f4 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
