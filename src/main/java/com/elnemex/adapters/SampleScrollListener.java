/*
 * Links Picasso's request pausing to a list's scroll state. It is registered on an AbsListView,
 * and image requests must carry the same context as their tag for pauseTag and resumeTag to reach
 * them.
 */
package com.elnemex.adapters;

import android.content.Context;
import android.widget.AbsListView;

import com.squareup.picasso.Picasso;

/**
 * Pauses the Picasso requests tagged with context while the list flings, and resumes them when it
 * is idle or dragged by touch, so images load only while scrolling is slow.
 */
public class SampleScrollListener implements AbsListView.OnScrollListener {
    private final Context context;

    public SampleScrollListener(Context context) {
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Picasso.with returns the shared instance, so every call acts on the same tagged
        // requests.
        Picasso picasso = Picasso.with(context);
        if (scrollState == SCROLL_STATE_FLING) {
            picasso.pauseTag(context);
        } else {
            picasso.resumeTag(context);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
