/*
 * Declares one boolean query, isEnableBack, for implementing classes to answer.
 */
package com.solbemex.fleetpro.common.ui;

public interface OnBackListener {
  boolean isEnableBack();
}
