/*
 * Info tab inside the event sheet's pager. It borrows the parent sheet's progress bar, makes its
 * own Twitter login button once, and embeds SchedaEventoInternalInfoFragment in R.id.info_place.
 * The check-in prompt, bookmark refresh and activity results 140 and 123 all pass through here to
 * the button or the child. The parent is cast from getParentFragment, so this tab only works
 * nested in a SchedaEventoFragmentCommon.
 */
package com.elnemex.pinevent.scheda_evento;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elnemex.components.BlockAlert;
import com.elnemex.components.BlockItem;
import com.elnemex.pinevent.R;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * Info tab of the event sheet: holds SchedaEventoInternalInfoFragment, which reads the event, the
 * progress bar and the Twitter login button (for sharing) from here.
 */
public class SchedaEventoExternalInfoFragment extends Fragment {

    SchedaEventoFragmentCommon parentFragment;
    SchedaEventoInternalInfoFragment newFragment;
    RelativeLayout pb;
    TwitterLoginButton twitterButton;
    /** True while the info tab offers the check-in button. */
    boolean pulsenteCheckinVisbile = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.scheda_evento_external_info, container, false);
        // Outside a parent fragment none of the fields below are set and the tab shows the bare
        // layout.
        parentFragment = (SchedaEventoFragmentCommon) getParentFragment();
        if (parentFragment != null) {
            pb = parentFragment.pb;
            // Created once and kept across view re-creations, so a result with code 140 reaches
            // the same button instance that started the login.
            if (twitterButton == null) {
                twitterButton = new TwitterLoginButton(getActivity());
            }
            // The pager re-creates this view when the tab comes back; the child fragment is kept.
            if (newFragment == null) {
                newFragment = new SchedaEventoInternalInfoFragment();
                getChildFragmentManager().beginTransaction().replace(R.id.info_place, newFragment).commit();
            }
        }
        return v;
    }

    /**
     * Asks for the check-in an action needs; a yes checks in, and the info tab updates.
     * @param checkinDa where the check-in starts from, for the analytics
     */
    void alertDeviFareCheckin(final String checkinDa) {
        BlockAlert blockAlert = new BlockAlert(getActivity());
        blockAlert.setHeaderTitle(getString(R.string.checkin_));
        blockAlert.setHeaderMessage(getString(R.string.checkin_obbligatorio));
        blockAlert.add(0, getString(R.string.si), 0);
        blockAlert.add(1, getString(R.string.no), 1);
        blockAlert.setOnItemSelectedListener(new BlockAlert.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BlockItem item) {
                // Item 0 is the yes. The no item (id 1), and a yes before the child exists, end
                // here without any request. The child's responseListenerCheckinV2 receives the
                // server reply.
                if (item.getItemId() == 0 && newFragment != null) {
                    parentFragment.faiCheckin(checkinDa, newFragment.responseListenerCheckinV2);
                }
            }
        });
        blockAlert.show();
    }

    void updateButtonBookmark() {
        // Skipped while the child is not attached, so a call made before the tab is shown changes
        // nothing.
        if (newFragment != null && newFragment.isAdded()) {
            newFragment.updateButtonBookmark();
        }
    }

    /**
     * 140 is the Twitter login started for a share, 123 the QR check-in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other code, and 123 while the child is detached, is dropped here.
        if (requestCode == 140 && twitterButton != null) {
            twitterButton.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 123 && newFragment != null && newFragment.isAdded()) {
            newFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
