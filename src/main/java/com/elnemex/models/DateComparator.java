/*
 * Orders events with featured ones first, then by the result of CommonFunctions.confrontaDate,
 * then by ascending distanceFromHere.
 */
package com.elnemex.models;

import com.elnemex.utility.CommonFunctions;

import java.util.Comparator;

public class DateComparator implements Comparator<Event> {
	@Override
    public int compare(Event e1, Event e2) {
		if (e1.featured != e2.featured) {      //Gli eventi in vetrina stanno tutti sopra
			if (e1.featured)
				return -1;
			else
				return 1;
		}
		// Only 1 and -1 settle the order here; a result of 0 falls through to the distance check,
		// and any other value makes the events compare equal.
		int confrontoData = CommonFunctions.confrontaDate(e1, e2);
		if (confrontoData == 1)
			return 1;
		else if (confrontoData == -1)
			return -1;
        if (confrontoData == 0) { 
        	// An unknown distance of -1 sorts before any computed distance.
        	if (e1.distanceFromHere > e2.distanceFromHere)
		        return 1;
            else if (e1.distanceFromHere < e2.distanceFromHere)
            	return -1;
            else
            	return 0;
        }
        else
        	return 0;
    }
}
