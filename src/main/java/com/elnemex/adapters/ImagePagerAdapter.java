/*
 * Feeds a ViewPager with four fixed tutorial drawables, one per page, each stretched to fill a
 * black RelativeLayout that serves as the page key. Pages are created in instantiateItem and
 * removed in destroyItem by that same layout object.
 */
package com.elnemex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnemex.pinevent.R;

public class ImagePagerAdapter extends PagerAdapter {

    Context context;

    /**
     * Page order and count come from this array; getCount returns its length.
     */
    private int[] mImages = new int[] {
        R.drawable.tutorial1,
        R.drawable.tutorial2,
        R.drawable.tutorial3,
        R.drawable.tutorial4
    };


    public ImagePagerAdapter(Context context){
        this.context = context;
    }

    @Override
    public int getCount() {
        return mImages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == ((RelativeLayout) o);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageView imageView = new ImageView(context);
        imageView.setPadding(0, 0, 0, 0);
        // FIT_XY stretches the drawable to the full page without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);


        ImageLoader.getInstance().displayImage("drawable://" + mImages[position], imageView);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout layout = new RelativeLayout(context);
        layout.setPadding(0, 0, 0, 0);
        layout.setBackgroundColor(Color.rgb(0, 0, 0));
        layout.setGravity(Gravity.CENTER);
        layout.addView(imageView);

        ((ViewPager) container).addView(layout, 0);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
