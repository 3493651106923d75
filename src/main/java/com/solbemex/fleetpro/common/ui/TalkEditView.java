/*
 * Text field that takes the Back key before the input method sees it. Every Back event is
 * consumed, and the registered listener is told once per press, when the key is released. All
 * other keys go through the normal pre-IME dispatch.
 */
package com.solbemex.fleetpro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TalkEditView extends EditText {
  public interface Listener {
    void onClickBack();
  }

  private Listener listener;

  public TalkEditView(Context context) {
    super(context);
  }

  public TalkEditView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    boolean b;
    if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
      // Down and up both arrive for one press, so acting only on ACTION_UP notifies once. With no
      // listener set, Back is still swallowed.
      if (event.getAction() == KeyEvent.ACTION_UP && listener != null) {
        listener.onClickBack();
      }
      // Returning true for every Back event means neither the input method nor the window handles
      // it.
      b = true;
    } else {
      b = super.dispatchKeyEventPreIme(event);
    }
    return b;
  }

  public void setBackListener(Listener listener) {
    this.listener = listener;
  }
}
