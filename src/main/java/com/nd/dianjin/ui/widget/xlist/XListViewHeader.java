/*
 * A pull-to-refresh header: a container starting at height 0 sets how much shows, and the
 * fixed-height content of hint and time sits at its bottom, so more of the content slides into
 * view as the height grows.
 */
package com.nd.dianjin.ui.widget.xlist;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * 下拉刷新的头部：可见高度随下拉变化，内容（提示和更新时间）在其底部
 */
public class XListViewHeader extends LinearLayout {

	private static final String[] hints = { "下拉刷新", "松开刷新数据", "正在刷新..." };
	private LinearLayout container;
	private LinearLayout content;
	private TextView hintView;
	private TextView timeView;
	private int state;

	public XListViewHeader(Context context) {
		super(context);
		content = new LinearLayout(context);
		content.setOrientation(VERTICAL);
		content.setGravity(Gravity.CENTER);
		hintView = new TextView(context);
		hintView.setText(hints[0]);
		timeView = new TextView(context);
		content.addView(hintView);
		content.addView(timeView);
		container = new LinearLayout(context);
		container.setGravity(Gravity.BOTTOM);
		// Converts 60 dp to pixels: density 2.0 gives 120 px.
		int contentHeight = (int) (60 * getResources().getDisplayMetrics().density);
		container.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, contentHeight));
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setVisiableHeight(int height) {
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		// Negative heights clamp to 0.
		lp.height = Math.max(0, height);
		container.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		return container.getLayoutParams().height;
	}

	public int getContentHeight() {
		// getHeight is 0 until the first layout, which is why HeaderLayoutListener waits for one.
		return content.getHeight();
	}

	public void setState(int state) {
		this.state = state;
		// Only the hint changes; the state must be 0 to 2.
		hintView.setText(hints[state]);
	}

	public boolean isState(int state) {
		return this.state == state;
	}

	public void setContentViewVisibility(int visibility) {
		content.setVisibility(visibility);
	}

	public void setUpdateTime(String time) {
		timeView.setText(time);
	}
}
