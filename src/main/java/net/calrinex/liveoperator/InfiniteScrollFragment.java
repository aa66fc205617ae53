/*
 * Base for list fragments that load data in pages as the user scrolls. A subclass calls initPaging
 * once its view exists, supplies loadPage to request a range and onDataUpdated to refresh the
 * list, and reports each page that arrives to onPageLoaded. onScroll asks for the next page when
 * the end of the list comes within a few rows. The loading flag stops a second request from
 * starting until the current page arrives.
 */
package net.calrinex.liveoperator;

import androidx.fragment.app.Fragment;

import app.controller.ClientPeer;
import app.controller.AssistanceActions;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

@SuppressWarnings("unchecked")
public abstract class InfiniteScrollFragment extends Fragment implements AbsListView.OnScrollListener {
	protected AssistanceActions repository = null;
	protected View rootView;
	protected ListView listView = null;
	/**
	 * Null until the first page arrives; it is then replaced or extended by each later page.
	 */
	protected Vector items = null;

	protected int currentOffset;
	/**
	 * True until the first page arrives, so scrolling requests nothing before then.
	 */
	protected boolean loading = true;

	protected boolean hasMore = true;

	protected int visibleThreshold;
	protected int previousTotalCount;
	protected int pageSize;

	private RelativeLayout loadingLayout = null;




	public InfiniteScrollFragment() {
		super();
	}
	public abstract void loadPage(int offset, int count);
	public abstract void onDataUpdated();
	protected void hideLoadingView() {
		if(loadingLayout == null) {
			return;
		}
		loadingLayout.setVisibility(View.INVISIBLE);
	}
	/**
	 * Needs getView() to be non-null, so it must run after the view is created. Pages are 40 rows,
	 * and the next page is requested when 5 or fewer rows remain below the visible ones.
	 */
	protected void initPaging() {
		this.repository= ClientPeer.getInstance();

		this.currentOffset= 0;
		this.pageSize= 40;
		this.visibleThreshold= 5;
		this.previousTotalCount= 0;
		this.loading= true;
		this.hasMore= true;
		if(this.loadingLayout == null) {
			this.loadingLayout = getView().findViewById(R.id.detail_loading);
		}
	}
	protected void onPageLoaded(Vector result, int offset, int total) {
		// A page whose offset equals currentOffset replaces the list, which is how offset 0 starts
		// it. Any other offset is appended and becomes the new currentOffset.
		if (offset != this.currentOffset) {
			this.items.addAll(result);
			this.currentOffset = offset;
		} else {
			this.items = result;
		}

		// Only a full page of 40 rows means more may follow; for example, 40 rows keeps paging on,
		// while 23 stops it.
		if (total == this.pageSize) {
			this.hasMore = true;
		} else {
			this.hasMore = false;
		}

		this.hideLoadingView();
		// The first visible row and its pixel offset are saved before onDataUpdated and restored
		// after it, so the list does not jump when rows are added.
		final int currentPosition = listView.getFirstVisiblePosition();
		int offsetFromTop=0;
		View firstVisibleView = listView.getChildAt(0);
		if(firstVisibleView != null) {
			offsetFromTop = firstVisibleView.getTop();
		}
		this.onDataUpdated();
		listView.setSelectionFromTop(currentPosition, offsetFromTop);
		this.loading = false;
	}
	protected void updateEmptyView() {
		if(this.loadingLayout == null) {
			return;
		}
		if(this.rootView == null) {
			return;
		}
		TextView emptyLabel =  this.rootView.findViewById(R.id.chat_empty_label);
		RelativeLayout.LayoutParams loadingLayoutRule = (RelativeLayout.LayoutParams)this.loadingLayout.getLayoutParams();
		if(this.items == null || this.items.size() <= 0) {
			emptyLabel.setVisibility(View.VISIBLE);
			// A rule value of 0 removes that rule. With no items the indicator is centred
			// vertically; otherwise it is pinned to the bottom.
			loadingLayoutRule.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			loadingLayoutRule.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		} else {
			emptyLabel.setVisibility(View.GONE);
			loadingLayoutRule.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			loadingLayoutRule.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		loadingLayoutRule.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.loadingLayout.setLayoutParams(loadingLayoutRule);
		this.loadingLayout.setVisibility(View.VISIBLE);
	}
	@Override
	public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!this.hasMore) {
			return;
		}
		if (this.loading && (totalItemCount > this.previousTotalCount)) {
			this.previousTotalCount = totalItemCount;
		}

		// Example: 40 rows, 10 visible and first visible row 25 give 30 <= 30, so the page at
		// currentOffset + 40 is requested.
		if (!this.loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			this.updateEmptyView();
			this.loadPage(this.currentOffset + this.pageSize, this.pageSize);
			this.loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
