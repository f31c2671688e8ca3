/*
 * Keeps the last built horizontal bar in a static so that setLoading, called from any thread, can
 * show load progress on it.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The loading bar of Instart mode, hidden once every component is loaded.
 */
public class InstartProgressbar extends ProgressBar {
	private static InstartProgressbar bar;

	public InstartProgressbar(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		bar = this;
	}

	public static void setLoading(final int loaded, final int total) {
		final InstartProgressbar b = bar;
		if (b == null)
			return;
		// post moves the update to the UI thread.
		b.post(() -> {
			b.setMax(total);
			b.setProgress(loaded);
			b.setVisibility(loaded >= total ? GONE : VISIBLE);
		});
	}
}
