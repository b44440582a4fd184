/*
 * Shows conversations as rows with name, company, a last-message preview, a photo and an unread
 * badge. The adapter keeps its own reference to the list given to the constructor, and getCount,
 * getItem and deleteConversationByPosition all work on that list directly, so a removal changes
 * what the next getView sees.
 */
package com.elnemex.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnemex.models.PinEventConv;
import com.elnemex.pinevent.R;
import com.elnemex.utility.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ConvListAdapter extends ArrayAdapter<PinEventConv> {


    Context context;
    private ArrayList<PinEventConv> conversationArray;

    public ConvListAdapter(Context context, int resource, ArrayList<PinEventConv> objects) {
        super(context, resource, objects);
        this.conversationArray = objects;
        this.context = context;
    }

    @Override
    public int getCount() {
        return conversationArray.size();
    }

    /**
     * Removing shifts later items down by one: with five conversations, deleting position 2 leaves
     * a count of 4 and moves the former position 3 to 2. An out-of-range position throws from
     * ArrayList.
     */
    public void deleteConversationByPosition(int position) {
        conversationArray.remove(position);
    }

    @Nullable
    @Override
    public PinEventConv getItem(int position) {
        return conversationArray.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, ignoring convertView, so no state such as a hidden
        // badge carries over between rows.
        View rowView = inflater.inflate(R.layout.conversation_list_item, null);

        ViewGroup container = (ViewGroup) rowView.findViewById(R.id.conv_container);
        TextView row1 = (TextView) rowView.findViewById(R.id.conv_row1);
        TextView row2 = (TextView) rowView.findViewById(R.id.conv_row2);
        TextView row3 = (TextView) rowView.findViewById(R.id.conv_row3);
        TextView badge = (TextView) rowView.findViewById(R.id.badge);
        CircleImageView pic = (CircleImageView) rowView.findViewById(R.id.conv_pic);

        final PinEventConv conv = getItem(position);

        if (conv != null) {
            row1.setText(conv.name + " " + conv.surname);
            row2.setText(conv.company);
            // 0 = text message, 1 = photo
            if(conv.typeLastMessage==0) {
                row3.setText(conv.lastMessage);
            }else if(conv.typeLastMessage==1) {
                row3.setText(context.getString(R.string.photo));
            }

            Utils.setRemoteImagePic(pic, conv.pic, R.drawable.placeholder);

            // A nonzero count is shown as text, so 3 becomes '3'; zero hides the badge.
            if (conv.unread_counter != 0) {
                badge.setText("" + conv.unread_counter);
            } else {
                badge.setVisibility(View.GONE);
            }


        } else {
            // A null item blanks the texts and shows the placeholder with no badge.
            row1.setText("");
            row2.setText("");
            row3.setText("");
            badge.setVisibility(View.GONE);
            pic.setImageResource(R.drawable.placeholder);
        }


        return rowView;
    }
}
