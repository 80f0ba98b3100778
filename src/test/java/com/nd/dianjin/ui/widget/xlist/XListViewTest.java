/*
 * Drives XListView with synthetic touch drags and footer clicks over a 30-row adapter and counts
 * the onRefresh and onLoadMore calls it makes. A pull down far enough starts one refresh while
 * pull refresh is enabled. A pull up at the end, or a footer click, loads more only while
 * setTotalItemCount is above the items shown. setUp also adds the same 30 beans to
 * DownloadBeanHelper's list 0.
 */
package com.nd.dianjin.ui.widget.xlist;

import static com.nd.dianjin.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.nd.dianjin.TestSupport;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.DownloadBeanHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	private XListView list;
	private int refreshes;
	private int loads;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		for (int i = 0; i < 30; i++) {
			DownloadBean bean = new DownloadBean(i, "app " + i, "com.example.app" + i, "http://127.0.0.1/" + i, 0);
			DownloadBeanHelper.getBeans(0).add(bean);
			adapter.add(bean.getName());
		}
		list = new XListView(activity);
		list.setAdapter(adapter);
		list.setXListViewListener(new XListView.XListViewListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}

			@Override
			public void onLoadMore() {
				loads++;
			}
		});
		activity.setContentView(list);
		// Idling lets the list be laid out before any drag reaches it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger pressed at y = from, moved to y = to in ten steps, then lifted. */
	private void drag(int from, int to) {
		// All events share one down time, so they form a single gesture.
		long down = SystemClock.uptimeMillis();
		for (int step = 0; step <= 11; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Steps 1 to 10 move evenly and the UP at step 11 stays at the end; for example,
			// drag(100, 200) sends 100, 110, ..., 200, then 200 again.
			int y = from + (to - from) * Math.min(step, 10) / 10;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100, y, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullDownRefreshes() {
		XListViewHeader header = XListView.getHeader(list);
		// Half of a 100 px drag is under the header's 60 px.
		drag(100, 200);
		assertEquals(0, refreshes);
		list.setPullRefreshEnable(false);
		// With pull refresh off, even a 300 px drag calls nothing.
		drag(100, 400);
		assertEquals(0, refreshes);
		list.setPullRefreshEnable(true);
		// The same 300 px drag, counted at half as 150 px, clears the header, so one refresh
		// starts.
		drag(100, 400);
		assertEquals(1, refreshes);
		assertTrue(list.isRefreshing());
		assertTrue(shows(header, "正在刷新..."));
		list.stopRefresh();
		assertFalse(list.isRefreshing());
		list.setRefreshTime("12:30");
		assertTrue(shows(header, "12:30"));
	}

	@Test
	public void pullUpOrFooterClickLoadsMore() {
		// 40 total against 30 shown means more remain, so the footer offers loading.
		list.setTotalItemCount(40);
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// getAdapter() here also holds the header and footer rows, so its last position is the
		// footer view itself.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		drag(400, 100);
		assertEquals(1, loads);
		assertTrue(shows(footer, "正在加载..."));
		list.stopLoadMore();
		assertTrue(shows(footer, "查看更多"));
		// Clicking the footer loads more just as a pull up does.
		footer.performClick();
		assertEquals(2, loads);
		list.stopLoadMore();

		// All 30 items are shown: the header and footer rows don't count.
		list.setTotalItemCount(30);
		assertFalse(shows(footer, "查看更多"));
		// Once everything is shown, neither a click nor a pull up calls onLoadMore, so loads stays
		// at 2.
		footer.performClick();
		drag(400, 100);
		assertEquals(2, loads);
	}
}
