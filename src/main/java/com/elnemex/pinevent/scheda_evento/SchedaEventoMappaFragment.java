/*
 * Event detail screen layered over a map: a sliding-up panel holds the event card above a map
 * fragment placed in container_map. onCreateView binds the views, hooks the panel listener, checks
 * the login state, loads the event when eid is set and puts up the general-map toolbar. Later,
 * setEventAndFillScheda takes the event chosen on the map, shows the panel at 70dp, hides that
 * toolbar and reloads the data. onWindowFocusChanged and setEventAndFillScheda both write the
 * panel height, so whichever runs last decides whether the card is visible.
 */
package com.elnemex.pinevent.scheda_evento;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.elnemex.models.Event;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.PineventMapFragment;
import com.elnemex.pinevent.R;
import com.elnemex.utility.CommonFunctionsEvent;
import com.elnemex.utility.PLog;
import com.elnemex.utility.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class SchedaEventoMappaFragment extends SchedaEventoFragmentCommon implements ObservableScrollViewCallbacks {

    /**
     * The sliding panel and its drag view, as this fragment's onCreateView inflated them.
     */
    SlidingUpPanelLayout mLayout;
    /**
     * The remaining view fields are set in onCreateView; title, toolbar, pb, tabLayout, viewpager,
     * event and eid are not declared here and come from the superclass.
     */
    LinearLayout dragView;
    Toolbar toolbarMappaGenerale;
    FrameLayout containerMap;
    RelativeLayout parentLayout;
    TextView placeholder;
    private int mParallaxImageHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.scheda_evento_container_mappa, container, false);
        parentLayout = (RelativeLayout) v.findViewById(R.id.parent_layout);
        title = (TextView) v.findViewById(R.id.title);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        buttonShareToolbar = (ImageButton) v.findViewById(R.id.buttonShareToolbar);
        buttonBookmarkToolbar = (ImageButton) v.findViewById(R.id.buttonBookmarkToolbar);
        // The height is read here, but the scroll callbacks below do nothing with it that has any
        // effect.
        mParallaxImageHeight = getResources().getDimensionPixelSize(R.dimen.parallax_image_height);
        pb = (RelativeLayout) v.findViewById(R.id.progress_bar_mappa);
        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        viewpager = (ViewPager) v.findViewById(R.id.pager);
        placeholder = (TextView) v.findViewById(R.id.placeholder);
        containerMap = (FrameLayout) v.findViewById(R.id.container_map);
        dragView = (LinearLayout) v.findViewById(R.id.dragView);
        mLayout = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);

        // When the panel is expanded the toolbar title is cleared. When it collapses, the event
        // name comes back, but only if an event is loaded, so a panel with no event keeps an empty
        // title.
        if (mLayout != null) {
            mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    PLog.d("onPanelSlide, offset " + slideOffset);
                }

                @Override
                public void onPanelExpanded(View panel) {
                    PLog.d("onPanelExpanded");
                    title.setText("");
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    PLog.d("onPanelCollapsed");
                    if (event != null) {
                        title.setText(event.name);
                    }
                }

                @Override
                public void onPanelAnchored(View panel) {
                    PLog.d("onPanelAnchored");
                }

                @Override
                public void onPanelHidden(View panel) {
                    PLog.d("onPanelHidden");
                }
            });
        }

        // The card is blocked only when the user is neither logged in nor allowed to skip login;
        // then the placeholder shows the login-required message and no event is loaded.
        if (!PineventApplication.getInstance().getSession().isLogged() && !PineventApplication.getInstance().isPossibleSkipLogin()) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.setText(getString(R.string.devi_essere_loggato));
        } else {
            // An eid of 0 means no event was chosen beforehand, so nothing is resolved and the
            // panel waits for setEventAndFillScheda.
            if (eid != 0) {
                event = CommonFunctionsEvent.fromEidToEvent(eid, getActivity());
                PLog.d("evento: " + event);
                getDatiEventoFromEid(true);
            }
            placeholder.setVisibility(View.GONE);
        }

        if (containerMap != null) {
            // The map fragment gets this fragment and the window's root view, and it replaces
            // whatever fragment is already in container_map.
            Utils.replaceMainFragment(this, PineventMapFragment.newInstance((AppCompatActivity) getActivity(), this, null, getActivity().getWindow().getDecorView().getRootView()), R.id.container_map);

            // The general-map toolbar is built in code, with the height of the theme's
            // actionBarSize; if that attribute does not resolve, the height stays 0.
            toolbarMappaGenerale = new Toolbar(getActivity());
            int mActionBarSize = 0;
            TypedValue typedValue = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                mActionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            }

            toolbarMappaGenerale.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,mActionBarSize));
            toolbarMappaGenerale.setBackgroundColor(getResources().getColor(R.color.pinevent_blue));
            parentLayout.addView(toolbarMappaGenerale);

            if (toolbarMappaGenerale != null) {
                toolbarMappaGenerale.setTitle("");
                ((MappaActivity) getActivity()).setSupportActionBar(toolbarMappaGenerale);
                ((MappaActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarMappaGenerale.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
            }
        }

        return v;

    }


    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (mLayout != null) {
            // A height of 0 hides the collapsed panel completely until an event is set.
            mLayout.setPanelHeight(0);
        }
    }

    /**
     * A null event is ignored. Otherwise the new event and eid replace the old ones and the title
     * is set right away, and mLayout and title must already exist from onCreateView.
     */
    public void setEventAndFillScheda(Event event) {
        if (event != null) {
            this.event = event;
            eid = this.event.id;
            title.setText(this.event.name);
            // The collapsed panel is raised to 70dp, so the event card peeks above the map.
            mLayout.setPanelHeight(dpToPx(70));
            PLog.d("dragView: "+dragView);
            if (toolbarMappaGenerale != null) {
                // The general-map toolbar is hidden, leaving the event card's own toolbar.
                toolbarMappaGenerale.setVisibility(View.GONE);
            }
            getDatiEventoFromEid(true);
        }
    }


    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The dp value is scaled by densityDpi over the 160 baseline, so on a 480dpi screen 70dp
        // becomes round(70 × 3) = 210px.
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        int toolbarColor = getResources().getColor(R.color.pinevent_blue);
        int overlayOffset = Math.max(0, mParallaxImageHeight - scrollY);
    }
}
