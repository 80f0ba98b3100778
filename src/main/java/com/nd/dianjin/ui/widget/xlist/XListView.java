/*
 * A ListView with a pull-down header for refresh and a pull-up footer for loading more.
 * onTouchEvent turns vertical drags at the top or bottom of the list into header height or footer
 * bottom-margin changes at half the finger distance; on release it may start a refresh or load,
 * then animates the header or footer back with a Scroller that computeScroll drives frame by
 * frame. The owner receives onRefresh and onLoadMore through XListViewListener and calls
 * stopRefresh or stopLoadMore to clear the busy flags. onScroll keeps currentItemCount equal to
 * the list's total row count, header and footer rows included.
 */
package com.nd.dianjin.ui.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.nd.dianjin.other.DownloadBeanHelper;
import com.nd.dianjin.other.HeaderLayoutListener;
import com.nd.dianjin.other.FooterClickListener;
import com.nd.dianjin.other.Logger;

public class XListView extends ListView implements AbsListView.OnScrollListener {
    private String tag = "XListView";
	ListAdapter adapter;
    /**
     * -1 means no gesture is being tracked; onTouchEvent reseeds it from the next event it sees.
     */
    private float lastTouchY = -1; 
    /**
     * Selects what computeScroll animates: 0 for the header's visible height, 1 for the footer's
     * bottom margin.
     */
    private int scrollTarget;
    
    private boolean pullLoadEnabled;  //设置能不能上滚刷新
    private boolean pullRefreshEnabled = true;		 //设置能不能下拉刷新	
    
    private boolean refreshing = false;		 //是否正在刷新
    private boolean loading;				 //是否正在加载更多

    private int currentItemCount;
    /**
     * Header height in pixels a pull must exceed to arm and trigger a refresh, and the height the
     * header settles at while refreshing; set through the static setRefreshThreshold.
     */
    private int refreshThreshold;
    
    private XListViewFooter footer;
    private XListViewHeader header;
    private boolean footerAdded = false;
    private Scroller scroller;
    private XListViewListener listener;
    /**
     * Total number of data items expected; setTotalItemCount and the release-at-bottom check
     * compare against it to decide whether more can be loaded.
     */
    private int totalItemCount = 100; 
    public static XListViewHeader getHeader(XListView lv) {
    	return lv.header;
    }
    
    public static void setRefreshThreshold(XListView lv, int refreshThreshold) {
    	lv.refreshThreshold = refreshThreshold;
    }

    public int getCurrentItemCount() {
		return currentItemCount;
	}

	public void setCurrentItemCount(int currentItemCount) {
		this.currentItemCount = currentItemCount;
	}
	
    public void setTotalItemCount(int totalCount) {
    	totalItemCount = totalCount;
    	// Subtracting header and footer rows leaves the data rows shown; e.g. 22 rows with one
    	// header and one footer is 20 data rows, so a total of 20 disables pull-to-load and any
    	// other total enables it.
    	if (currentItemCount - getHeaderViewsCount() - getFooterViewsCount() == totalItemCount) {
    		this.setPullLoadEnable(false); 
    	} else {
    		this.setPullLoadEnable(true); 
    	}
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setCacheColorHint(0);
        setDividerHeight(0);
        scroller = new Scroller(context, new DecelerateInterpolator());
        
        // Registers the list itself as its scroll listener so onScroll can keep currentItemCount
        // current.
        super.setOnScrollListener(this);
        
        header = new XListViewHeader(context);
        this.addHeaderView(header);
        footer = new XListViewFooter(context);
        header.getViewTreeObserver().addOnGlobalLayoutListener(
                new HeaderLayoutListener(this)
        );
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
    	// The footer is added only on the first adapter, so later setAdapter calls do not stack
    	// duplicate footers.
    	if (!footerAdded) {
    		footerAdded = true;
    		addFooterView(footer);
    	}
        this.adapter = adapter;
    	super.setAdapter(adapter);
    }
    
    public void setPullRefreshEnable(boolean enable) {
    	Logger.debug(tag, "setPullRefreshEnable = " + enable);
        pullRefreshEnabled = enable;
        if (!pullRefreshEnabled) {
            header.setContentViewVisibility(INVISIBLE);
        } else {
            header.setContentViewVisibility(VISIBLE);
        }
    }

    public void setPullLoadEnable(boolean enable) {
    	pullLoadEnabled = enable;
        // Disabling hides the footer and removes its click handler; enabling also clears loading,
        // resets the footer to state 0 and routes footer taps through FooterClickListener.
        if (!pullLoadEnabled) {
            footer.hide();
            footer.setOnClickListener(null);
        } else {
            loading = false;
            footer.show();
            footer.setState(0);
            footer.setOnClickListener(new FooterClickListener(this));
        }
    }

    public void stopRefresh() {
        // Acts only while refreshing; clearing the flag first makes resetHeaderHeight collapse the
        // header fully instead of holding it at the threshold.
        if (refreshing) {
            refreshing = false;
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footer.setState(0);
        }
    }

    public void setRefreshTime(String time) {
        header.setUpdateTime(time);
    }
    
    /**
     * While pull refresh is enabled and no refresh runs, state 1 marks a pull past the threshold
     * and state 0 one below it; setSelection(0) keeps the list pinned to its top as the header
     * grows.
     */
    private void updateHeaderHeight(float delta) {
        header.setVisiableHeight((int) delta 
                + header.getVisiableHeight());
        if (pullRefreshEnabled && !refreshing) { 
            if (header.getVisiableHeight() > refreshThreshold) {
                header.setState(1);
            } else {
                header.setState(0);
            }
        }
        setSelection(0);
    }
    
    /**
     * Chooses the animation end: fully collapsed normally, or the threshold height while
     * refreshing. With threshold 60: refreshing at 90 scrolls by -30 to 60 over 200 ms, refreshing
     * at 50 leaves the header as is, and not refreshing at 90 scrolls by -90 to 0.
     */
    private void resetHeaderHeight() {
        int height = header.getVisiableHeight();
        if (height == 0) return;
        if (refreshing && height <= refreshThreshold) return;
        int finalHeight = 0;
        if (refreshing && height > refreshThreshold) {
            finalHeight = refreshThreshold;
        }
        scrollTarget = 0;
        scroller.startScroll(0, height, 0, finalHeight - height, 200);
        invalidate();
    }
    
    /**
     * Footer counterpart of updateHeaderHeight using the bottom margin: over 50 pixels sets state
     * 1, otherwise 0, and setSelection keeps the last row in view.
     */
    private void updateFooterHeight(float delta) {
    	Logger.debug("foot_state", "delta=" + delta + "--mFooterView.getBottomMargin()=" + footer.getBottomMargin());
        int height = footer.getBottomMargin() + (int) delta;
        if (pullLoadEnabled && !loading) {
        	Logger.debug("foot_state", "updateFooterHeight ---》footstate运行了");
            if (height > 50) {
                footer.setState(1);
            } else {
                footer.setState(0);
            }
        }
        footer.setBottomMargin(height);
        setSelection(currentItemCount - 1); 
    }
    
    /**
     * Animates a positive bottom margin back to 0 over 200 ms; a margin of 0 or less starts no
     * animation.
     */
    private void resetFooterHeight() {
        int bottomMargin = footer.getBottomMargin();
        if (bottomMargin > 0) {
            scrollTarget= 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 200);
            invalidate();
        }
    }
    
    public static void triggerLoadMore(XListView lv) {
    	lv.startLoadMore();
    }
    
    
    private void startLoadMore() {
        // loading is set before the state check, so a repeat call while the footer is already in
        // state 2 keeps loading true without calling onLoadMore again.
        loading = true;

        if (!footer.isState(2)) {
            footer.setState(2);
            Logger.debug("foot_state", "startLoadMore ---》footstate运行了");
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    public void setListViewIsLoading(int state) {
    	Logger.debug("foot_state", "setListViewIsLoading ---》footstate运行了");
        footer.setState(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds the reference point after a gesture ended, so the first move yields a small delta
        // rather than one measured from -1.
        if (lastTouchY == -1) {
            lastTouchY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            lastTouchY = ev.getRawY();
            break;
        } 
        case MotionEvent.ACTION_MOVE: {
            // Positive deltaY means the finger moved down since the previous event.
            float deltaY = ev.getRawY() - lastTouchY;
            lastTouchY = ev.getRawY();
            // 滚到可见第一个条目 
            if (getFirstVisiblePosition() == 0 && (header.getVisiableHeight() > 0 || deltaY > 0)) {
                // the first item is showing, header has shown or pull down.
                updateHeaderHeight(deltaY / 2);
            } else if (getLastVisiblePosition() == currentItemCount - 1 && (footer.getBottomMargin() > 0 || deltaY < 0)) {
                // last item, already pulled up or want to pull up.
            	Logger.debug("getLastVisiblePosition()", "action" + -deltaY / 2);
                // The sign is flipped so an upward drag grows the footer margin; moving 40 pixels
                // up gives deltaY -40 and adds 20 to the margin.
                updateFooterHeight(-deltaY / 2);
            }
            break;
        } 
        case MotionEvent.ACTION_UP:	{
            lastTouchY = -1; // reset
            if (getFirstVisiblePosition() == 0) {
                // invoke refresh
                if (pullRefreshEnabled && header.getVisiableHeight() > refreshThreshold && !header.isState(2)) {
                    refreshing = true;
                    header.setState(2);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                resetHeaderHeight(); 
            } else if (getLastVisiblePosition() == currentItemCount - 1) {
                // invoke load more.
            	
            	Logger.debug("foot_state", "getLastVisiblePosition() == mCurrentItemCount - 1----mEnablePullLoad=" + pullLoadEnabled);
            	
            	if (pullLoadEnabled) {
            		Logger.debug("foot_state", "mFooterView.getBottomMargin()=" + footer.getBottomMargin());
            		// Loading more needs the footer pulled over 50 pixels and fewer entries in
            		// DownloadBeanHelper.getBeans(0) than totalItemCount; e.g. 20 of 100 loads
            		// more, 100 of 100 does not.
            		if (footer.getBottomMargin() > 50 && DownloadBeanHelper.getBeans(0).size() < totalItemCount) {
            			startLoadMore();
            		}
            	}
                
                resetFooterHeight();
            } 
            break;
        } 
        default: {
        	Logger.debug("ontouch", "action=" + ev.getAction());
        	break;
        }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // On each frame while the Scroller runs, applies its current y to the header height or
        // footer margin chosen by scrollTarget and requests another frame.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == 0) {
                header.setVisiableHeight(scroller.getCurrY());
            } else {
                footer.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	// The parameter shadows the field of the same name; its value goes into currentItemCount,
    	// not the totalItemCount field.
    	this.currentItemCount = totalItemCount;
    }

    public void setXListViewListener(XListViewListener l) {
        listener = l;
    }

    public boolean isRefreshing() {
    	return refreshing;
    }
    
    public interface XListViewListener {
        public void onRefresh();
        
        public void onLoadMore();

    }

}
