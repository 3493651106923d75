/*
 * Keeps one shared holder for a Context that any code can read after something has stored it.
 */
package com.solbemex.fleetpro.common.poi.utility;

import android.content.Context;

public class ContextHelper {
	private static ContextHelper self = null;
	protected Context SavedContext;
	
	protected ContextHelper() {
		
	}
	
	public static ContextHelper getInstance() {
		if ( self == null ) {
			self = new ContextHelper();
		}
		
		return self;
	}
	
	/**
	 * Returns null until setContext is called.
	 */
	public Context getContext() {
		return SavedContext;
	}
	
	public void setContext( Context _context ) {
		this.SavedContext = _context;
	}

}
