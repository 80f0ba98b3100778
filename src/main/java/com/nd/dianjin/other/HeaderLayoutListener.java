/*
 * Runs after layout, passes the measured height of the header's content to the list as its refresh
 * threshold, then unregisters itself.
 */
package com.nd.dianjin.other;

import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import com.nd.dianjin.ui.widget.xlist.XListView;
import com.nd.dianjin.ui.widget.xlist.XListViewHeader;

/*
 * 头部布局完成后，以其内容高度作为下拉刷新的阈值
 */
public class HeaderLayoutListener implements OnGlobalLayoutListener {

	private XListView listView;

	public HeaderLayoutListener(XListView listView) {
		this.listView = listView;
	}

	@Override
	public void onGlobalLayout() {
		XListViewHeader header = XListView.getHeader(listView);
		XListView.setRefreshThreshold(listView, header.getContentHeight());
		// Removed at once because global layout fires on every pass.
		header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}
}
