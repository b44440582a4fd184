// Stand-in for LikeButton (com.like): an icon that a click toggles between liked and not, telling its OnLikeListener.
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LikeButton extends ImageView {
    private int likeRes = android.R.drawable.star_big_on, unlikeRes = android.R.drawable.star_big_off;
    private boolean liked;
    private OnLikeListener listener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(unlikeRes);
        // The icon is swapped with no animation; the library's button animates.
        setOnClickListener(v -> {
            setLiked(!liked);
            if (listener == null) return;
            if (liked) listener.liked(this);
            else listener.unLiked(this);
        });
    }

    public void setLikeDrawableRes(int resId) {
        likeRes = resId;
        setLiked(liked);
    }

    public void setUnlikeDrawableRes(int resId) {
        unlikeRes = resId;
        setLiked(liked);
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        setImageResource(liked ? likeRes : unlikeRes);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }
}
