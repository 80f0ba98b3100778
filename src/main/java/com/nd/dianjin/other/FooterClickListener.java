/*
 * Makes a click on the list footer ask the given XListView to load more through its static
 * trigger.
 */
package com.nd.dianjin.other;

import android.view.View;
import android.view.View.OnClickListener;

import com.nd.dianjin.ui.widget.xlist.XListView;

public class FooterClickListener implements OnClickListener {

	private XListView listView;

	public FooterClickListener(XListView listView) {
		this.listView = listView;
	}

	@Override
	public void onClick(View v) {
		XListView.triggerLoadMore(listView);
	}
}
