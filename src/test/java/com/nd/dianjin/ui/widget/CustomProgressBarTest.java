/*
 * Checks that CustomProgressBar sizes its second child, the fill, as a share of the bar's measured
 * width and keeps progress within 0 to 100. The fill is hidden when it would be too narrow, and a
 * call from a worker thread takes effect only once the main looper runs.
 */
package com.nd.dianjin.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import com.nd.dianjin.activity.DownloadBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomProgressBarTest {

	@Test
	public void fillFollowsTheProgress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomProgressBar bar = new CustomProgressBar(activity, DownloadBar.BarColor.ORANGE);
		View fill = bar.getChildAt(1);
		assertNotNull(fill.getBackground());
		// The bar is exactly 300 px wide, so each percent is 3 px.
		bar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY));
		bar.setProgress(130);
		// 130 is capped at 100, which gives the full 300 px.
		assertEquals(300, fill.getLayoutParams().width);
		assertEquals(View.VISIBLE, fill.getVisibility());
		bar.setProgress(40);
		assertEquals(120, fill.getLayoutParams().width);
		// 3 of 100 is 9 px, under the 10 px that shows the fill.
		bar.setProgress(3);
		assertEquals(View.INVISIBLE, fill.getVisibility());
		bar.setProgress(-5);
		assertEquals(View.INVISIBLE, fill.getVisibility());

		Thread worker = new Thread(() -> bar.setProgress(50));
		worker.start();
		worker.join();
		// The worker's update has not been applied yet; after the idle, 50 percent of 300 gives
		// 150 px and the fill shows again.
		assertEquals(View.INVISIBLE, fill.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(150, fill.getLayoutParams().width);
		assertEquals(View.VISIBLE, fill.getVisibility());
	}
}
