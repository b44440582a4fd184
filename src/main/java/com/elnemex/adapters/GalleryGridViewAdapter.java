/*
 * Backs a photo grid with either square thumbnails (type 0) or cards with date, like count and a
 * like toggle (type 1). Both layouts open ActivityGallery on an image tap, passing the whole
 * current list as JSON plus the tapped index, approval flag and event id. changeOrderType swaps in
 * a re-sorted copy of the list, which later getItem calls and taps then use. Like taps change the
 * Photo objects held in the list and report to an optional LikeListener.
 */
package com.elnemex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnemex.models.Photo;
import com.elnemex.pinevent.R;
import com.elnemex.pinevent.scheda_evento.ActivityGallery;
import com.elnemex.utility.LikeListener;
import com.elnemex.utility.PLog;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GalleryGridViewAdapter extends BaseAdapter {

    private final Activity context;

    /**
     * Replaced, not reordered in place, by changeOrderType; the list passed to the constructor
     * keeps its original order.
     */
    private ArrayList<Photo> gallery;

    /**
     * Forwarded as the approv extra; only ever switched on, by enableApprovationMode.
     */
    private boolean approvationMode = false;
    /**
     * Sent as the eid extra in string form, so an unset id arrives as "-1".
     */
    private int eventId = -1;
    /**
     * 1 selects the card layout from createViewTypeTwo; any other value gives square thumbnails.
     */
    private int type = 0;
    /**
     * Last order passed to changeOrderType; starts as "date" though nothing sorts the list before
     * that call.
     */
    private String orderType = "date";

    private LikeListener likeListener;

    public GalleryGridViewAdapter(Activity context, ArrayList<Photo> gallery) {
        this.context = context;
        this.gallery = gallery;
    }

    public GalleryGridViewAdapter(Activity context, ArrayList<Photo> gallery, int type) {
        this.context = context;
        this.gallery = gallery;
        this.type = type;
    }


    public void setLikeListener(LikeListener likeListener){
        this.likeListener = likeListener;
    }

    /**
     * Sorts a copy newest first for "date" or most liked first for "like", then swaps it in and
     * refreshes the grid. Any other value makes all pairs compare equal, and Arrays.sort, being
     * stable for objects, leaves the order unchanged.
     */
    public void changeOrderType(String order){
        orderType = order;

        Photo[] photos = gallery.toArray(new Photo[gallery.size()]);

        final String orderType = order;
        // Newest or most liked photos first
        Arrays.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo t1, Photo t2) {
                if("date".equals(orderType)){
                    // Timestamps must match this pattern exactly; a fixed locale keeps parsing
                    // independent of the device locale.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    try {
                        Date date  = format.parse(t1.getTimestamp());
                        Date date2 = format.parse(t2.getTimestamp());
                        // The reversed result puts the later date first: if t1 is before t2, t1
                        // sorts after it.
                        if(date.equals(date2))
                            return 0;
                        else if(date.before(date2))
                            return 1;
                        else
                            return -1;

                    } catch (ParseException e) {
                        // A timestamp that fails to parse falls through to return 0, so that pair
                        // is treated as equal.
                        e.printStackTrace();
                    }
                }
                else if("like".equals(orderType)){
                    // For likes 7 and 3, compare(7, 3) gives -1, so the photo with 7 comes first.
                    if(t1.getLikes() == t2.getLikes())
                        return 0;
                    else if(t1.getLikes() < t2.getLikes())
                        return 1;
                    else
                        return -1;
                }
                return 0;
            }
        });

        gallery = new ArrayList<Photo>(Arrays.asList(photos));
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Card cells are inflated anew on every call and convertView is not reused.
        if(type == 1){
            return createViewTypeTwo(position);
        }
        else{
            // In this mode every cell this adapter returns is a SquaredImageView, so a recycled
            // convertView can be cast to it.
            SquaredImageView view = (SquaredImageView) convertView;
            if (view == null) {
                view = new SquaredImageView(context);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Get the image URL for the current position.

            String url = getItem(position).getPath_thumb();
            PLog.d("url: " + url);
            Picasso.with(context).load(url)
                    .placeholder(R.drawable.placeholder_img)
                    .error(R.drawable.placeholder_img)
                    .fit()
                    .tag(context)
                    .into(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityGallery.class);
                    Gson gson = new Gson();
                    // The TypeToken keeps the List<Photo> element type for Gson; the list is
                    // serialized at tap time, so it reflects any reorder done since binding.
                    String json = gson.toJson(gallery, new TypeToken<List<Photo>>() {
                    }.getType());
                    intent.putExtra("gallery", json);
                    intent.putExtra("index", position);
                    intent.putExtra("approv", approvationMode);
                    intent.putExtra("eid", String.valueOf(eventId));

                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });
            return view;

        }
    }

    /**
     * Builds a card for the photo at position: thumbnail cropped to 600x400, its raw timestamp
     * text, like count, and a like button whose icon shows the current liked state.
     */
    private View createViewTypeTwo(final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery, null, false);
        final AppCompatImageView imageView = (AppCompatImageView)view.findViewById(R.id.imageViewGallery);
        final AppCompatTextView textLike = (AppCompatTextView)view.findViewById(R.id.numLike);
        final AppCompatTextView dateView = (AppCompatTextView)view.findViewById(R.id.dateCreated);
        final AppCompatImageButton buttLike = (AppCompatImageButton) view.findViewById(R.id.buttLike);
        final Photo photo = getItem(position);
        Picasso.with(context).load(photo.getPath_thumb())
                .placeholder(R.drawable.placeholder_img)
                .error(R.drawable.placeholder_img)
                .resize(600, 400)
                .centerCrop()
                .tag(context)
                .into(imageView);
        dateView.setText(photo.getTimestamp());
        textLike.setText(String.valueOf(photo.getLikes()));
        if(photo.isLike()) buttLike.setImageResource(R.drawable.ic_like);
        else buttLike.setImageResource(R.drawable.ic_like_black);

        // Toggles the Photo's liked flag and moves its count by one, e.g. 4 likes and not liked
        // becomes liked with 5. The listener is told the new state before the count is updated, so
        // it sees the old count.
        buttLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int like = photo.getLikes();
                photo.setLike(!photo.isLike());
                if(likeListener != null)
                    likeListener.onClickOnLikeListener(position, photo, photo.isLike());
                if(photo.isLike()){
                    buttLike.setImageResource(R.drawable.ic_like);
                    like++;
                }
                else{
                    buttLike.setImageResource(R.drawable.ic_like_black);
                    like--;
                }
                photo.setLikes(like);
                textLike.setText(String.valueOf(like));
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityGallery.class);
                Gson gson = new Gson();
                String json = gson.toJson(gallery, new TypeToken<List<Photo>>() {}.getType());
                intent.putExtra("gallery", json);
                intent.putExtra("index", position);
                intent.putExtra("approv", approvationMode);
                intent.putExtra("eid", String.valueOf(eventId));

                context.startActivity(intent);
                context.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        return view;
    }


    @Override
    public int getCount() {
        return gallery.size();
    }

    @Override
    public Photo getItem(int position) {
        return gallery.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when changeOrderType reorders the list.
        return position;
    }

    public void enableApprovationMode(){
        approvationMode = true;
    }

    public void setEventId(int eventId){
        this.eventId = eventId;
    }

}
