/*
 * Supplies ViewPager pages that each show one photo's full-size image (getPath, not the thumbnail)
 * in a TouchImageView inside a black, centered RelativeLayout. instantiateItem builds a page and
 * returns its layout as the page key, isViewFromObject matches views against that key, and
 * destroyItem removes the same layout when the pager drops the page.
 */
package com.elnemex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.like.LikeButton;
import com.elnemex.components.TouchImageView;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GalleryPagerAdapter extends PagerAdapter {

    Context context;
    ArrayList<Photo> gallery;
    int index;

    LikeButton favouriteButton;


    public GalleryPagerAdapter(Context context, ArrayList<Photo> gallery, int index, LikeButton favouriteButton){
        this.context = context;
        this.gallery = gallery;
        this.index = index;

        this.favouriteButton = favouriteButton;
    }

    @Override
    public int getCount() {
        return gallery.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity check against the layout returned by instantiateItem; any other key type would
        // fail the cast.
        return view == ((RelativeLayout) o);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PLog.d("instantiateItem " + position);

        TouchImageView imageView = new TouchImageView(context, null);

        imageView.setPadding(0, 0, 0, 0);

        String path = gallery.get(position).getPath();

        // Loads the full image, with the shared placeholder shown while loading and on failure.
        Picasso.with(context).load(path)
                .placeholder(R.drawable.placeholder_img)
                .error(R.drawable.placeholder_img)
                .tag(context)
                .into(imageView);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout layout = new RelativeLayout(context);
        layout.setPadding(0, 0, 0, 0);
        layout.setBackgroundColor(Color.rgb(0, 0, 0));
        layout.setGravity(Gravity.CENTER);
        layout.addView(imageView);

        ((ViewPager) container).addView(layout, 0);
        // The layout is both the child added to the pager and the key handed back to it.
        return layout;
    }

    @Override
    public int getItemPosition(Object object) {
        PLog.d("getItemPosition: " + object);
        // PagerAdapter's default is POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild
        // existing pages; only the logging is added.
        return super.getItemPosition(object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
