/*
 * Activity that only performs the BaseActivity creation and sets up no content of its own.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.os.Bundle;

import com.solbemex.fleetpro.common.type.BaseActivity;

public class DefineWordActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
  }
}
