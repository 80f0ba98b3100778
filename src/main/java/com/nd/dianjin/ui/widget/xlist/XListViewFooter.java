/*
 * A footer holding one centred text whose hint follows the state index and whose bottom margin
 * grows as the user pulls up.
 */
package com.nd.dianjin.ui.widget.xlist;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * 加载更多的底部：上拉时增大其内容的下边距
 */
public class XListViewFooter extends LinearLayout {

	private static final String[] hints = { "查看更多", "松开载入更多", "正在加载..." };
	private TextView content;
	private int state;

	public XListViewFooter(Context context) {
		super(context);
		content = new TextView(context);
		content.setGravity(Gravity.CENTER);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setState(0);
	}

	public void setState(int state) {
		this.state = state;
		// state indexes hints directly, so any value outside 0 to 2 throws.
		content.setText(hints[state]);
	}

	public boolean isState(int state) {
		return this.state == state;
	}

	public int getBottomMargin() {
		return ((LayoutParams) content.getLayoutParams()).bottomMargin;
	}

	public void setBottomMargin(int margin) {
		LayoutParams lp = (LayoutParams) content.getLayoutParams();
		// Negative margins clamp to 0, so a margin of -15 sets 0.
		lp.bottomMargin = Math.max(0, margin);
		content.setLayoutParams(lp);
	}

	public void hide() {
		// GONE removes the text from layout, not just from sight.
		content.setVisibility(GONE);
	}

	public void show() {
		content.setVisibility(VISIBLE);
	}
}
