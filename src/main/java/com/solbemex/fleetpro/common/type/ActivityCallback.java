/*
 * Holds at most one pending callback for the whole app. setCallback stores it and runs it at once
 * when the top activity is visible; otherwise the next base activity to resume runs it.
 * getCallback empties the slot, so each stored callback runs once at most.
 */
package com.solbemex.fleetpro.common.type;

import com.solbemex.fleetpro.common.MobileNowApp;

public class ActivityCallback {

	private ActivityCallback() {
		m_callback = null;
	}
	
	public static ActivityCallback getInstance()
	{
		return s_instance;
	}	
	
	private static ActivityCallback s_instance = new ActivityCallback();	
	
	public interface IActivityCallback
	{
		void onCall();		
	}	
	
	public synchronized void setCallback(IActivityCallback callback)
	{
		m_callback = callback;
		if( MobileNowApp.getInstance().isTopActivityVisiable() )
		{
			IActivityCallback c = getCallback();
			if( c != null )
			{
				c.onCall();
			}
		}
	}
	
	
	public synchronized IActivityCallback getCallback()
	{
		IActivityCallback callback = m_callback;
		m_callback = null;
		return callback;
	}
	
	private IActivityCallback m_callback;
}
