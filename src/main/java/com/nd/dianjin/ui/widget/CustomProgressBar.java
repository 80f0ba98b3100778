/*
 * Draws a horizontal progress bar as two stacked image views: a full-size background and a colored
 * foreground whose width is the fraction progress/max of the measured width. setProgress clamps
 * the value and calls updateBar, which resizes the foreground directly on the thread that built
 * the view or otherwise hands a ProgressUpdateTask to the owning Activity's UI thread. onMeasure
 * recomputes the width whenever the available width changes. The foreground stays hidden until its
 * width would exceed 10 pixels.
 */
package com.nd.dianjin.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nd.dianjin.activity.DownloadBar;
import com.nd.dianjin.other.ProgressUpdateTask;
import com.nd.dianjin.other.DrawableLoader;

import java.util.HashMap;

/*
 * 可更新进度的ProgressBar
 */
public class CustomProgressBar extends FrameLayout {
	private Context context;
	private int max = 100;
	private float progress;
	private ImageView foregroundView;
	private ImageView backgroundView;
	private HashMap<DownloadBar.BarColor, String> colorBackgrounds = new HashMap<DownloadBar.BarColor, String>();
	/**
	 * Id of the constructing thread; updateBar compares against it to decide whether it may touch
	 * the views directly.
	 */
	private long uiThreadId;
	private String backgroundName = "dianjin_progress_background.9.png";
	private int measuredWidth;
	private String tag = "CustomProgressBar";
	
	public CustomProgressBar(Context context, DownloadBar.BarColor backgroundColor) {
		super(context);
		this.context = context;
		uiThreadId = Thread.currentThread().getId();
		initColorBackgrounds();
		foregroundView = new ImageView(context);
		// Starts hidden so no foreground is drawn before a width and progress are known.
		foregroundView.setVisibility(INVISIBLE);
		backgroundView = new ImageView(context);
		try {
			foregroundView.setBackgroundDrawable(
					DrawableLoader.load(context, colorBackgrounds.get(backgroundColor)));
			backgroundView.setBackgroundDrawable(DrawableLoader.load(context, backgroundName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.addView(backgroundView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.addView(foregroundView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Recomputing only when the spec width changes avoids replacing the foreground's layout
		// params on every measure pass.
		if (measuredWidth == 0 || measuredWidth != MeasureSpec.getSize(widthMeasureSpec)) {
			measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			updateForegroundWidth();
		}
	}
	
	/**
	 * Maps each bar color to a nine-patch asset name for the foreground; BLUE and PINK share the
	 * same asset.
	 */
	private void initColorBackgrounds(){
		colorBackgrounds.put(DownloadBar.BarColor.BLUE, "dianjin_progressbar_background_default.9.png");
		colorBackgrounds.put(DownloadBar.BarColor.BROWN, "dianjin_progress_foreground_brown.9.png");
		colorBackgrounds.put(DownloadBar.BarColor.ORANGE, "dianjin_progress_foreground_orange.9.png");
		colorBackgrounds.put(DownloadBar.BarColor.PINK, "dianjin_progressbar_background_default.9.png");
	}
	
	public void setMax(int max) {
		// Negative values are ignored, leaving the previous max in place.
		if (max >= 0) {
			this.max = max;
		}
	}
	
	public synchronized void setProgress(float progress) {
		// Clamps into the range 0 to max; with max 100, 150 becomes 100 and -5 becomes 0.
		if (progress < 0) {
			this.progress = 0;
		} else if (progress > max) {
			this.progress = max;
		} else {
			this.progress = progress;
		}
		updateBar();
	}
	
	public synchronized void updateBar() {
		// Off the constructing thread the views are not changed here; the update is passed to
		// runOnUiThread instead, which requires the constructor's context to be an Activity.
		if (uiThreadId != Thread.currentThread().getId()) {
			((Activity)context).runOnUiThread(new ProgressUpdateTask(this));
			return;
		}
		updateForegroundWidth();
	}
	
	/**
	 * Static entry that lets other classes run the private width update directly, without the
	 * thread check in updateBar.
	 */
	public static void refreshBar(CustomProgressBar bar) {
		bar.updateForegroundWidth();
	}
	
	private void updateForegroundWidth() {
		// Example: progress 40 of max 100 on a 300-pixel bar gives rate 0.4 and a foreground 120
		// pixels wide; progress 3 gives 9 pixels, not above the 10-pixel cutoff, so the foreground
		// is hidden instead.
		float szRate = progress/max;
		if (measuredWidth*szRate > 10 && measuredWidth != 0) {
			int fgWidth = (int)(szRate * measuredWidth);
			if (foregroundView.getVisibility() !=  View.VISIBLE) {
				foregroundView.setVisibility(View.VISIBLE);
			}
			foregroundView.setLayoutParams(new FrameLayout.LayoutParams(fgWidth, 
					FrameLayout.LayoutParams.WRAP_CONTENT));
		} else {	
			if (foregroundView.getVisibility() ==  View.VISIBLE) {
				foregroundView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
