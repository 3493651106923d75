/*
 * Fixed service host settings, plus a flag guarded by the class lock that marks whether the search
 * database is being built.
 */
package com.solbemex.fleetpro.common;

public class Globals {
	
	public final static String SERVICE_HOST = "sitelocator.example";
	public final static boolean SERVICE_HOST_IS_SECURE = false;
	public final static String SERVICE_PATH = "slrs2/locatorservice.svc";
	
	private static boolean isSearchDBBeingBuilt = false;
	
	public static synchronized boolean getIsSearchDBBeingBuilt() {
		return isSearchDBBeingBuilt;
	}
	
	public static synchronized void setIsSearchDBBeingBuilt(boolean val) {
		isSearchDBBeingBuilt = val;
	}
}
