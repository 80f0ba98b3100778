/*
 * A coloured progress bar with a centred text view laid over it that repeats the progress as a
 * whole percent.
 */
package com.nd.dianjin.activity;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.nd.dianjin.ui.widget.CustomProgressBar;

/*
 * 显示百分比的下载进度条
 */
public class DownloadBar extends CustomProgressBar {

	public enum BarColor {
		BLUE, BROWN, ORANGE, PINK
	}

	private TextView percentView;

	public DownloadBar(Context context, BarColor color) {
		super(context, color);
		percentView = new TextView(context);
		percentView.setGravity(Gravity.CENTER);
		addView(percentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public synchronized void setProgress(float progress) {
		super.setProgress(progress);
		// The cast drops the fraction, so 99.9 shows as 99%.
		percentView.setText((int) progress + "%");
	}
}
