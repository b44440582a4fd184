/*
 * Builds the event sheet from arguments. newInstance stores eid and agenda in a Bundle.
 * onCreateView reads them back and binds the toolbar, title, share and bookmark buttons, progress
 * bar, tabs and pager into fields inherited from SchedaEventoFragmentCommon. It then looks the
 * event up among the session's loaded events and starts the data load. All those fields are
 * assigned before getDatiEventoFromEid(true) is called.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.pinevent.MainActivity;
import com.elnemex.pinevent.R;
import com.elnemex.utility.BaseActivity;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.Constants;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * Event sheet with its tabs, for SchedaEventoActivity and for MainActivity in single-event mode.
 */
public class SchedaEventoFragment extends SchedaEventoFragmentCommon {

    public static SchedaEventoFragment newInstance(int eid, int agenda) {
        SchedaEventoFragment f = new SchedaEventoFragment();
        Bundle args = new Bundle();
        args.putInt("eid", eid);
        args.putInt("agenda", agenda);
        // Arguments rather than constructor parameters let the framework re-create the fragment
        // with the same eid and agenda.
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.scheda_evento_container, container, false);
        eid = getArguments().getInt("eid");
        agenda = getArguments().getInt("agenda");
        activity = (BaseActivity) getActivity();
        // Under MainActivity the toolbar shows the drawer icon instead of the back arrow.
        if (activity instanceof MainActivity) {
            parent = Constants.parentOfSchedaEventoFragment.MAIN_ACTIVITY;
        }
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        title = (TextView) v.findViewById(R.id.title);
        buttonShareToolbar = (ImageButton) v.findViewById(R.id.buttonShareToolbar);
        buttonBookmarkToolbar = (ImageButton) v.findViewById(R.id.buttonBookmarkToolbar);
        pb = (RelativeLayout) v.findViewById(R.id.progress_bar);
        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        viewpager = (ViewPager) v.findViewById(R.id.pager);
        // Hidden: the tabs click it to start a Twitter login.
        twitterLoginButton = new TwitterLoginButton(activity);
        // Null when the event is not in the session's list; getDatiEventoFromEid runs in either
        // case.
        event = CommonFunctionsEvent.fromEidToEvent(eid, activity);
        getDatiEventoFromEid(true);
        return v;
    }
}
