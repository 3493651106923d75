/*
 * Orders CFNSite objects nearest first by distance from the search point. The same boxed reference
 * or equal double values compare as 0, so sorting puts closer sites earlier.
 */
package com.solbemex.fleetpro.common;

import com.solbemex.fleetpro.common.poi.model.CFNSite;

import java.util.Comparator;

public class SiteComparator implements Comparator<CFNSite>{

	public int compare(CFNSite s1, CFNSite s2) {
		return s1.getDistanceFromSearchPoint() == s2.getDistanceFromSearchPoint()
				|| s1.getDistanceFromSearchPoint().doubleValue() == s2.getDistanceFromSearchPoint().doubleValue()
				?0
				:(s1.getDistanceFromSearchPoint().doubleValue() < s2.getDistanceFromSearchPoint().doubleValue()
					?-1
					:1);
	}
}
