/*
 * Orders events with featured ones first, then by ascending distanceFromHere; equal distances
 * compare as 0, so the sort keeps their existing order.
 */
package com.elnemex.models;

import com.elnemex.utility.CommonFunctions;

import java.util.Comparator;

public class DistanceComparator implements Comparator<Event> {
	@Override
    public int compare(Event e1, Event e2) {
		if (e1.featured != e2.featured) {      //Gli eventi in vetrina stanno tutti sopra
			if (e1.featured)
				return -1;
			else
				return 1;
		}
    	// An event whose distance is still -1 (position unknown) sorts before every event with a
    	// computed distance.
    	if (e1.distanceFromHere > e2.distanceFromHere)
    		return 1;
        else if (e1.distanceFromHere < e2.distanceFromHere)
        	return -1;
        else {
        	int confrontoData = CommonFunctions.confrontaDate(e1, e2); 
        	return 0;
        }
    }
}
