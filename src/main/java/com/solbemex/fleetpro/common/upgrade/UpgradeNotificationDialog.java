/*
 * Untitled dialog with a title, a message and top, middle and bottom action buttons, used for
 * optional upgrade prompts. The constructor inflates the upgradenotification layout and fixes its
 * width at 80 percent of Util.getPortraitWidth(). It then wraps the layout in a plain
 * LinearLayout, which becomes the content view. Setters look views up by id on every call, so they
 * only work after construction. Each button setter wraps the caller's listener so the dialog
 * dismisses right after that listener returns.
 */
package com.solbemex.fleetpro.common.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.util.Util;

public class UpgradeNotificationDialog extends Dialog {
    /**
     * Outer container whose layout params give the inflated content its fixed width.
     */
    LinearLayout wrapperLayout = null;

    public UpgradeNotificationDialog(Context context) {
        super(context);
        // The inflated layout's LinearLayout params only take effect inside a LinearLayout parent,
        // which this wrapper provides.
        wrapperLayout = new LinearLayout(context);

        LinearLayout upgradelayout = (LinearLayout) View.inflate(context, R.layout.upgradenotification, null);
        // Width is truncated to whole pixels. Example: a portrait width of 720 gives 576. Height
        // follows the content.
        upgradelayout.setLayoutParams(new LinearLayout.LayoutParams((int) (Util.getPortraitWidth() * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapperLayout.addView(upgradelayout);

        // Must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(wrapperLayout);
    }
    
    public void setTitle(int textID) { 
        ((TextView)findViewById(R.id.alertTitle)).setText(textID);
    }

    public void setTitle(String text) {
        ((TextView)findViewById(R.id.alertTitle)).setText(text);
    }

    public void setText(int textID) { 
        ((TextView)findViewById(R.id.message)).setText(textID);
    }

    public void setText(String text) { 
        ((TextView)findViewById(R.id.message)).setText(text);
    }

    public void setTopButton(int textID, final View.OnClickListener listener) { 
        Button btn = (Button)findViewById(R.id.action_top);
        btn.setText(textID);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                // The listener must not be null. It runs before dismiss, the same order as the
                // other two buttons.
                listener.onClick(v);
                UpgradeNotificationDialog.this.dismiss();
            }
        });
    }

    public void setMiddleButton(int textID, final View.OnClickListener listener) { 
        Button btn = (Button)findViewById(R.id.action_middle);
        btn.setText(textID);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                listener.onClick(v);
                UpgradeNotificationDialog.this.dismiss();
            }
        });
    }

    public void setBottomButton(int textID, final View.OnClickListener listener) {
        Button btn = (Button)findViewById(R.id.action_bottom);
        btn.setText(textID);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                UpgradeNotificationDialog.this.dismiss();
            }
        });
    }
}
