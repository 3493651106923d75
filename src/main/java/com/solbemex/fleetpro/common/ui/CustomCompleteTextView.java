package com.solbemex.fleetpro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Address field with place suggestions, declared in layouts.
 */
public class CustomCompleteTextView extends AutoCompleteTextView {
  public CustomCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
