/*
 * Callback for like taps inside a photo list, letting the list's owner act on the photo's new
 * state.
 */
package com.elnemex.utility;

import com.elnemex.models.Photo;

/**
 * Told when the like button of a gallery photo is tapped; like is the photo's new state.
 */
public interface LikeListener {
    void onClickOnLikeListener(int position, Photo photo, boolean like);
}
