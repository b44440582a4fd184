/*
 * Checks values Event derives in setParameters, distanceFrom in metres, and the date order of
 * confrontaDate and DateComparator. event() places events a whole number of days from now through
 * Calendar, at the current time of day.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;

import com.elnemex.models.DateComparator;
import com.elnemex.models.Event;
import com.elnemex.utility.CommonFunctions;
import com.google.android.gms.maps.model.LatLng;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    static Event event(int id, int startInDays, int lengthInDays, boolean featured, float distance) {
        Calendar start = Calendar.getInstance();
        // Calendar.add carries over month and year ends, so day offsets stay right near them.
        start.add(Calendar.DAY_OF_MONTH, startInDays);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, lengthInDays);
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Event e = new Event();
        e.setParameters(id, "e" + id, "", "Milano", "place", "loc", f.format(start.getTime()), f.format(end.getTime()),
                "a", "b", 1, false, false, featured, "", 0, null, "", new ArrayList<Integer>(), 0, 0, null, 0, 0,
                start.getTimeInMillis() / 1000, end.getTimeInMillis() / 1000, false, 45.46, 9.19, false);
        e.distanceFromHere = distance;
        return e;
    }

    @Test
    public void setParametersParsesDatesAndBuildsTheDateBox() {
        // With zero length, start and end fall on the same day, and the box is "EEEE - dd MMM" of
        // the start.
        Event oneDay = event(1, 2, 0, false, 0);
        assertNotNull(oneDay.dataObject);
        assertTrue(oneDay.getBoxDateAB().contains(" - "));
        assertEquals(new SimpleDateFormat("EEEE - dd MMM").format(oneDay.dataObject), oneDay.getBoxDateAB());
        Event threeDays = event(2, 2, 2, false, 0);
        SimpleDateFormat dm = new SimpleDateFormat("dd MMM");
        // An event spanning several days shows start and end as "dd MMM", joined by " - ".
        assertEquals(dm.format(threeDays.dataObject) + " - " + dm.format(threeDays.dataObjectEnd), threeDays.getBoxDateAB());
    }

    @Test
    public void distanceFromIsInMetresAndMinusOneWithoutPosition() {
        Event e = event(1, 1, 0, false, 0);
        // The event is at 45.46, 9.19. The 120 to 132 km band leaves room around the expected 126
        // km.
        float d = e.distanceFrom(new LatLng(45.07, 7.69)); // Torino -> Milano, about 126 km
        assertTrue("distance " + d, d > 120000 && d < 132000);
        // A null position yields -1, the value the list order tests treat as an unknown distance.
        assertEquals(-1f, e.distanceFrom(null), 0f);
    }

    @Test
    public void dateOrderPutsFeaturedFirstThenDateThenDistance() {
        Event later = event(1, 10, 0, false, 5);
        Event sooner = event(2, 3, 0, false, 50);
        Event featured = event(3, 20, 0, true, 500);
        // Started 2 days ago and ending in 2 days, so it ranks as today, ahead of the future
        // events. The two running events are then ordered by distance, 1 before 9.
        Event running = event(4, -2, 4, false, 9);   // started, short: compared as today
        Event runningNear = event(5, -2, 4, false, 1);
        // confrontaDate returns -1 or 1 by start: 3 days ahead comes before 10 days ahead.
        assertEquals(-1, CommonFunctions.confrontaDate(sooner, later));
        assertEquals(1, CommonFunctions.confrontaDate(later, sooner));
        List<Event> list = new ArrayList<>(Arrays.asList(later, sooner, featured, running, runningNear));
        Collections.sort(list, new DateComparator());
        assertEquals(Arrays.asList(featured, runningNear, running, sooner, later), list);
    }
}
