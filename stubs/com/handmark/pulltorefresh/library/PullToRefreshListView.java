package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh library's list: a ListView with one header view, so the
 * list's row n is the adapter's item n - 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        // Unlike the library, whose header shows pull state and refresh progress, this stub's
        // header is one fixed line of text.
        TextView header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setText("下拉刷新，上拉加载更多");
        listView.addHeaderView(header, null, false);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        View first = listView.getChildAt(0);
        return listView.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= 0);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        View last = listView.getChildAt(listView.getChildCount() - 1);
        return listView.getLastVisiblePosition() >= listView.getCount() - 1
                && (last == null || last.getBottom() <= listView.getHeight());
    }
}
