/*
 * Shows a centered popup alert with an optional header title and message above a list of tappable
 * items. The constructor inflates the layout and wires the dismiss and outside-touch handlers;
 * callers then set headers, add items and call show(), which sizes the popup and binds the list
 * through the inner adapter. Tapping a row passes its BlockItem to the registered listener and
 * closes the popup. When cancel is set to false, any dismissal finishes the context, which must
 * then be an Activity. Two static helpers build a one-button notice and a yes/no login prompt.
 */
package com.elnemex.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.Constants;
import com.elnemex.utility.PLog;

import java.util.ArrayList;
import java.util.List;

public class BlockAlert {

    /**
     * When false, closing the popup for any reason finishes the Activity passed as context; this
     * includes an item tap, an outside touch or dismiss(). Defaults to true.
     */
    private boolean mCancel = true;
    private WindowManager mWindowManager;
    /**
     * Display scaledDensity, read once in the constructor; preShow multiplies mWidth by it, e.g.
     * 300 × 2.0 gives a 600-pixel popup.
     */
    private float mScale;

    private View mContentView;
    Context mContext;
    private List<BlockItem> mItems;


    private AppCompatTextView mHeaderTitleView;
    private AppCompatTextView mHeaderMessageView;

    private PopupWindow mPopupWindow;
    private OnItemSelectedListener mListener;
    private LayoutInflater mInflater;
    private ListView mItemsView;
    /**
     * Width in scaled pixels, converted to real pixels only inside show(), so setWidth must be
     * called before show() to take effect.
     */
    private int mWidth = 300;


    public BlockAlert(Context context) {

        mContext = context;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mScale = metrics.scaledDensity;

        mItems = new ArrayList<BlockItem>();

        mPopupWindow = new PopupWindow(context);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // The cast needs mContext to be an Activity, but it only runs after
                // setCancel(false).
                if (!mCancel) {
                    ((Activity) mContext).finish();
                }
            }
        });

        // Sends every touch through touchInterceptor, so a tap outside the popup closes it.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchInterceptor(event);
            }
        });

        setContentView(mInflater.inflate(R.layout.block_alert_view, null));

    }


    /**
     * Only ACTION_OUTSIDE is consumed (returns true) after dismissing the popup; every other event
     * returns false and is handled normally.
     */
    public Boolean touchInterceptor(MotionEvent event) {
        Boolean returnValue = false;
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            mPopupWindow.dismiss();
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Keeps references to the list and header views; setHeaderTitle, setHeaderMessage and show()
     * use them, so this must run in the constructor before any of them.
     */
    private void setContentView(View root) {
        mContentView = root;
        mItemsView = (ListView) root.findViewById(R.id.items);
        mHeaderTitleView = (AppCompatTextView) root.findViewById(R.id.header_title);
        mHeaderMessageView = (AppCompatTextView) root.findViewById(R.id.header_message);
        mPopupWindow.setContentView(root);
    }

    /**
     * Add a new item to the block alert
     *
     * @param itemId      Id of item
     * @param title       Title of item
     * @param type        Type of item
     */
    public BlockItem add(int itemId, String title, int type) {
        // Items are appended in call order, which is the order the rows appear; listeners switch
        // on itemId, and duplicate ids are not checked.
        BlockItem item = new BlockItem();

        item.setItemId(itemId);
        item.setTitle(title);
        item.setType(type);
        mItems.add(item);

        return item;
    }

    /**
     * @return Number of items
     */
    public int getItemCount() {

        return mItems.size();
    }


    public void show() {


        // With no items nothing is shown, so an alert that has only a header never appears.
        if (mItems.size() == 0) {
            return;
        }

        preShow();

        // A new adapter is built over mItems on every show, so all items added before this call
        // are listed.
        BlockItemAdapter adapter = new BlockItemAdapter(mContext, mItems);
        mItemsView.setAdapter(adapter);

        // Any exception from showAtLocation is reported through PLog.sendException instead of
        // being passed to the caller.
        try {
            mPopupWindow.showAtLocation(mContentView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            PLog.sendException(e);
        }
    }

    // Configure size, touch behaviour, animation and background of the popup
    private void preShow() {
        mPopupWindow.setWidth(((int) (mWidth * mScale)));
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setTouchable(true);
        // Focusable plus outside-touchable lets the popup take key focus and receive the
        // ACTION_OUTSIDE events that touchInterceptor acts on.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.pinevent_white)));
    }

    public void dismiss() {

        // The isShowing check makes a call on an already closed popup do nothing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Set the header title of the block alert
     *
     * @param title Header title
     */
    public void setHeaderTitle(CharSequence title) {

        mHeaderTitleView.setText(title);
        // The header becomes visible only through this call.
        mHeaderTitleView.setVisibility(View.VISIBLE);
        mHeaderTitleView.requestFocus();
    }

    /**
     * Set the header message of the block alert
     *
     * @param message Header message
     */
    public void setHeaderMessage(CharSequence message) {

        mHeaderMessageView.setText(message);
        mHeaderMessageView.setVisibility(View.VISIBLE);
        mHeaderMessageView.requestFocus();
    }

    /**
     * Set block alert width
     * @param width Width in scaled pixels
     */
    public void setWidth(int width){
        mWidth = width;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Pass false so that closing the alert also finishes the host Activity.
     */
    public void setCancel(boolean cancel) {
        this.mCancel = cancel;
    }


    // Adapter di supporto

    private class BlockItemAdapter extends ArrayAdapter<BlockItem> {

        public BlockItemAdapter(Context context, List<BlockItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;

            // Holder pattern. The row views and the click listener are created only when a new row
            // is inflated; the listener reads the position the row was last bound to from the holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.block_alert_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.block_item_title);
                viewHolder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // Reads viewHolder.position, which is rewritten on every bind. The
                            // final position parameter would stay fixed at the row's first binding
                            // once the view is recycled.
                            mListener.onItemSelected(mItems.get(viewHolder.position));
                        }
                        // Dismisses even when no listener is set; with cancel false this also
                        // finishes the Activity.
                        mPopupWindow.dismiss();
                    }
                });
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final BlockItem item = getItem(position);

            viewHolder.title.setText(item.getTitle());
            viewHolder.position = position;
            viewHolder.title.setBackgroundColor(convertView.getResources().getColor(R.color.pinevent_blue));

            return convertView;
        }
    }

    /**
     * Per-row cache stored in the row view's tag: the title view and the adapter position it was
     * last bound to.
     */
    static class ViewHolder {
        TextView title;
        int position;
    }

    public interface OnItemSelectedListener {

        /**
         * This method will be invoked when an item of the block alert is selected.
         * Implement this method to handle item selection.
         *
         * @param item BlockItem clicked
         */
        public void onItemSelected(BlockItem item);
    }

    /**
     * Show simple block model alert with a title and a message
     * @param title Title of alert
     * @param message Message inside alert
     */
    public static void showSimpleAlert(final Context context, final String title, final String message){
        BlockAlert alert = new BlockAlert(context);

        if (title != null){
            alert.setHeaderTitle(title);
        }

        if (message != null){
            alert.setHeaderMessage(message);
        }

        // No listener is set, so tapping OK only dismisses the alert.
        alert.add(0, context.getString(R.string.ok), 0);
        // show
        alert.show();

    }

    /**
     * Show alert for login requirement
     * @param context Activity context
     * @param title Title of alert
     * @param message Message inside alert
     */
    public static void showLoginAlert(final Activity context, final String title, final String message){
        BlockAlert alert = new BlockAlert(context);

        // Unlike showSimpleAlert, title and message are applied without null checks.
        alert.setHeaderTitle(title);

        alert.setHeaderMessage(message);

        alert.add(0, context.getString(R.string.si), 0);

        alert.add(1, context.getString(R.string.no), 1);

        alert.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                // Id 0 is the yes item and 1 the no item, matching the two add calls above.
                switch(item.getItemId()){
                    case 0:
                        CommonFunctions.analyticsSendEvent("Alert login obbligatorio", "Accedi", null, context);
                        // In single-event mode the context is cast to MainActivity to show the
                        // LinkedIn login prompt; otherwise MainActivity is started with a new
                        // intent.
                        if (PineventApplication.getInstance().getSingleMultiEvents() == Constants.singleMultiEvents.SINGLE_EVENTS){
                            ((MainActivity)context).invitoALoginSuLinkedin(context, context.getString(R.string.vuoi_fare_login));
                        }else{
                            Intent login = new Intent(context, MainActivity.class);
                            context.startActivity(login);
                        }
                        break;
                    case 1:
                        CommonFunctions.analyticsSendEvent("Alert login obbligatorio", "Non accedere", null, context);
                        break;
                }
            }
        });
        alert.show();

        // This event is sent after show() returns, including when showAtLocation threw, because
        // show() catches that exception.
        CommonFunctions.analyticsSendEvent("Alert login obbligatorio", "Popup", null, context);
    }

}
