package com.elnemex.models;

import com.elnemex.utility.CommonFunctions;

import java.util.Comparator;

/**
 * Puts featured events first, then orders by ascending distance. Events with equal distances
 * compare as 0.
 */
public class DistanceComparator implements Comparator<Event> {
	@Override
    public int compare(Event arg0, Event arg1) {
		if (arg0.featured != arg1.featured) {      //Gli eventi in vetrina stanno tutti sopra
			if (arg0.featured)
				return -1;
			else
				return 1;
		}
    	// An unknown distance (-1) sorts before every measured one.
    	if (arg0.distanceFromHere > arg1.distanceFromHere)
    		return 1;
        else if (arg0.distanceFromHere < arg1.distanceFromHere)
        	return -1;
        else {
        	int confrontoData = CommonFunctions.confrontaDate(arg0, arg1); 
        	return 0;
        }
    }
}
