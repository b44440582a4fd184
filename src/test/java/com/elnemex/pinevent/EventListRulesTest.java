/*
 * Checks filter and list rules on Event objects built in code instead of loaded from the backend.
 * event() places each event relative to the current clock, so the date and check-in cases hold
 * whenever the tests run. clearLocation resets the static MainActivity.latLng after each test,
 * since the check-in test sets it. filters() builds FiltersActivity from extras, and checked()
 * reads its boxes by view id.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import com.elnemex.models.DateComparator;
import com.elnemex.models.DistanceComparator;
import com.elnemex.models.Event;
import com.elnemex.utility.CommonFunctionsEvent;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The filters' search parameters, the list orders and the check-in window. */
@RunWith(RobolectricTestRunner.class)
public class EventListRulesTest {

    /**
     * Milliseconds in an hour. startH and durH may be fractional or negative.
     */
    static final long HOUR = 3600000;

    /** An event in Milano from startH hours from now, lasting durH hours. */
    static Event event(int id, int type, double startH, double durH, boolean featured, float distance) {
        // A negative startH puts the start in the past: startH -1 with durH 2 runs from an hour
        // ago to an hour from now.
        long start = System.currentTimeMillis() + (long) (startH * HOUR), end = start + (long) (durH * HOUR);
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Event e = new Event();
        // The same instants go in both as dd/MM/yyyy HH:mm strings in the default time zone and as
        // epoch seconds (start / 1000).
        e.setParameters(id, "e" + id, "", "Milano", "place", "loc", f.format(start), f.format(end), "a", "b", type, false, false,
                featured, "", 0, null, "", new ArrayList<Integer>(), 0, 0, null, 0, 0, start / 1000, end / 1000, false, 45.4642, 9.19, false);
        // Set directly, so the comparators see a chosen distance without any position.
        e.distanceFromHere = distance;
        return e;
    }

    @After
    public void clearLocation() {
        // latLng is static, so a value left here would change canDoCheckin in any later test in
        // the same JVM.
        MainActivity.latLng = null;
    }

    static FiltersActivity filters(String cats, String types) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FiltersActivity.class).putExtra("location", "")
                .putExtra("catNumSelected", cats).putExtra("typeNumSelected", types)
                .putExtra("minTime", 1_900_000_000_000L).putExtra("maxTime", 1_930_000_000_000L);
        return Robolectric.buildActivity(FiltersActivity.class, i).setup().get();
    }

    static boolean checked(FiltersActivity f, boolean types, int box) {
        // Box n is the view with id 4000 + n inside the chosen container.
        return ((CheckBox) (types ? f.tipiSpinnerListContainer : f.catSpinnerListContainer).findViewById(4000 + box)).isChecked();
    }

    @Test
    public void filtersTurnTypesIntoIdsAndHandBackWhatTheyWereGiven() {
        FiltersActivity f = filters("2,5", "4,7");
        // Types "4,7" check box 3 but not box 0, so box positions are not the ids handed back.
        assertTrue(checked(f, true, 3));
        assertFalse(checked(f, true, 0));
        assertTrue(checked(f, false, 2) && checked(f, false, 5) && !checked(f, false, 0));
        assertEquals("4,7", f.tipiSpinner.getRealSelectedNumbers());
        f.tipiSpinnerListContainer.findViewById(4002).performClick();
        // Clicking box 2 adds id 3, and the string comes back ordered as "3,4,7".
        assertEquals("3,4,7", f.tipiSpinner.getRealSelectedNumbers());
        // The filter button finishes with a result. The untouched categories and the time bounds
        // must pass through exactly as given.
        f.filterButton.performClick();
        Intent back = shadowOf(f).getResultIntent();
        assertEquals("3,4,7", back.getStringExtra("typeNumSelected"));
        assertEquals("2,5", back.getStringExtra("catNumSelected"));
        assertEquals(1_900_000_000_000L, back.getLongExtra("minTime", 0));
        assertEquals(1_930_000_000_000L, back.getLongExtra("maxTime", 0));

        FiltersActivity all = filters("", "0,1,2");
        assertEquals("0,1,2", all.tipiSpinner.getRealSelectedNumbers());
        // With "0,1,2", clicking box 0 clears the whole selection rather than one id. An empty
        // category string reads back as "0".
        all.tipiSpinnerListContainer.findViewById(4000).performClick();
        assertEquals("", all.tipiSpinner.getRealSelectedNumbers());
        assertEquals("0", all.catSpinner.getRealSelectedNumbers());
    }

    @Test
    public void distanceOrderPutsFeaturedFirstThenTheNearestKeepingTies() {
        // Distance -1 marks unknown. The two 500 m ties differ only in start time, 2 h and 1 h.
        Event far = event(1, 0, 1, 1, false, 9000), near = event(2, 0, 30, 1, false, 10), unknown = event(3, 0, 50, 1, false, -1),
                tieA = event(4, 0, 2, 1, false, 500), tieB = event(5, 0, 1, 1, false, 500), featured = event(6, 0, 5, 1, true, 99999);
        List<Event> l = new ArrayList<>(Arrays.asList(far, near, unknown, tieA, tieB, featured));
        Collections.sort(l, new DistanceComparator());
        // Featured comes first whatever its distance, then unknown (-1), then ascending metres.
        // tieA stays ahead of tieB although it starts later, because Collections.sort is stable
        // and equal distances keep input order.
        assertEquals(Arrays.asList(featured, unknown, near, tieA, tieB, far), l);
    }

    @Test
    public void dateOrderUsesTheEndOfALongRunningEventAndBreaksSameDayTiesByEnd() {
        // Started 240 h ago and runs 312 h, so it ends 72 h from now.
        Event longRunning = event(1, 0, -24 * 10, 24 * 13, false, 0);   // compared at its end, in three days
        Event inTwoDays = event(2, 0, 48, 2, false, 0);
        // startedEndsLate runs from 30 h ago to 4 h ahead, and startedEndsSoon from 26 h ago to 1
        // h ahead.
        Event startedEndsLate = event(3, 0, -30, 34, false, 0), startedEndsSoon = event(4, 0, -26, 27, false, 0); // both as today
        List<Event> l = new ArrayList<>(Arrays.asList(longRunning, inTwoDays, startedEndsLate, startedEndsSoon));
        Collections.sort(l, new DateComparator());
        // The two started events rank as today and are ordered by end, 1 h before 4 h. Then comes
        // inTwoDays at 48 h, then longRunning, whose end is 72 h away.
        assertEquals(Arrays.asList(startedEndsSoon, startedEndsLate, inTwoDays, longRunning), l);
    }

    @Test
    public void checkInOnlyWhileTheEventRunsAndNearItWhenGeolocated() {
        // This event is in progress, from 1 h ago to 1 h ahead. The next two have not begun yet
        // (start 1 h ahead) and have already ended (from 3 h ago to 1 h ago).
        assertTrue(CommonFunctionsEvent.isEventInThisMoment(event(1, 0, -1, 2, false, 0)));
        assertFalse(CommonFunctionsEvent.isEventInThisMoment(event(2, 0, 1, 2, false, 0)));
        assertFalse(CommonFunctionsEvent.isEventInThisMoment(event(3, 0, -3, 2, false, 0)));

        // Type 4 with geolocated check-in passes without any position, while the type 0 event
        // running needs one.
        Event later = event(4, 0, 1, 2, false, 0), running = event(5, 0, -1, 2, false, 0), webinar = event(6, 4, -1, 2, false, 0);
        running.setGeolocated_checkin(1);
        webinar.setGeolocated_checkin(1);
        assertFalse(CommonFunctionsEvent.canDoCheckin(later, RuntimeEnvironment.getApplication()));
        assertTrue(CommonFunctionsEvent.canDoCheckin(webinar, RuntimeEnvironment.getApplication()));
        assertFalse("no position yet", CommonFunctionsEvent.canDoCheckin(running, RuntimeEnvironment.getApplication()));
        // The event sits at 45.4642, 9.19. Moving 0.01° east is about 780 m and is allowed, while
        // 0.03°, about 2.3 km, is refused, so the limit lies between the two.
        MainActivity.latLng = new LatLng(45.4642, 9.2);        // about 780 m away
        assertTrue(CommonFunctionsEvent.canDoCheckin(running, RuntimeEnvironment.getApplication()));
        MainActivity.latLng = new LatLng(45.4642, 9.22);       // about 2.3 km away
        assertFalse(CommonFunctionsEvent.canDoCheckin(running, RuntimeEnvironment.getApplication()));
        // With geolocated check-in off, the far position set above no longer blocks check-in.
        running.setGeolocated_checkin(0);
        assertTrue(CommonFunctionsEvent.canDoCheckin(running, RuntimeEnvironment.getApplication()));
    }
}
