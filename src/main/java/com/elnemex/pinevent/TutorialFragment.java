/*
 * Shows the tutorial as a swipeable image pager with a dot indicator. It hides the host toolbar
 * and records in preferences that the tutorial was shown. A login button fades in on page index 3
 * and fades out on the other pages. Pressing it shows the progress overlay and passes that overlay
 * to MainActivity.logoutAndStart.
 */
package com.elnemex.pinevent;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elnemex.adapters.ImagePagerAdapter;
import com.elnemex.models.PinEventScreen;
import com.elnemex.utility.AnimationFactory;
import com.elnemex.utility.PreferencesManager;

import me.relex.circleindicator.CircleIndicator;

public class TutorialFragment extends Fragment {

    RelativeLayout progressBar;
    Button button;
    /**
     * The hosting activity, cast to MainActivity for the toolbar and logout calls.
     */
    Activity context;

    @Override
    public void onResume() {
        super.onResume();
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.TUTORIAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutorial_view, container, false);


        this.context = getActivity();

        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.TUTORIAL);


        ViewPager viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        button = (Button) v.findViewById(R.id.gotoLoginButton);

        progressBar = (RelativeLayout) v.findViewById(R.id.progress_bar);
        // Stays hidden until the login button is pressed.
        progressBar.setVisibility(View.GONE);

        ImagePagerAdapter mAdapter = new ImagePagerAdapter(context);
        viewPager.setAdapter(mAdapter);

        RelativeLayout pagerLayout = (RelativeLayout) v.findViewById(R.id.view_pager_container);
        pagerLayout.setVisibility(View.VISIBLE);

        CircleIndicator indicator = (CircleIndicator) v.findViewById(R.id.titles);
        indicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // The login button is shown only on the last page
                if(position == 3){
                    if(button.getVisibility() == View.GONE)
                        AnimationFactory.fadeIn(button);
                }
                else{
                    if(button.getVisibility() == View.VISIBLE)
                        AnimationFactory.fadeOut(button);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Must run after button has been looked up above, since it attaches the click listener to
        // it.
        onClick();

        MainActivity mainActivity = (MainActivity) context;
        mainActivity.toolbar.setVisibility(View.GONE);
        // Written each time the view is created, not when the tutorial is finished.
        PreferencesManager.setSharePreferenceTutorial2Shown(context, true);

        return v;
    }

    public static Fragment newInstance() {
        TutorialFragment f = new TutorialFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    /**
     * Wires the login button: a tap shows the overlay and passes it along to logoutAndStart.
     */
    public void onClick(){

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                ((MainActivity)context).logoutAndStart(progressBar);
            }
        });
    }
}
