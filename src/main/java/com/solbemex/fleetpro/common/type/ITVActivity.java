package com.solbemex.fleetpro.common.type;

import android.app.Activity;

/**
 * An activity the application can hold as its top screen.
 */
public interface ITVActivity {
	Activity getActivity();

	boolean isVisiable();
}
