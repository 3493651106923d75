/*
 * Untitled dialog built from the forceupgradedialog layout. Its setters write into the alertTitle
 * and message text views and configure a single button. The button runs the caller's listener
 * first and then dismisses the dialog. Views are looked up on every setter call, so the setters
 * only work after the constructor has set the content view.
 */
package com.solbemex.fleetpro.common.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;

public class ForceUpgradeDialog extends Dialog {

    public ForceUpgradeDialog(Context context) {
        super(context);
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forceupgradedialog);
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

    public void setButton(int textID, final View.OnClickListener listener) { 
        Button btn = (Button)findViewById(R.id.upgradenow);
        btn.setText(textID);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                // The listener must not be null. It runs before dismiss, so it still sees the
                // dialog showing.
                listener.onClick(v);
                ForceUpgradeDialog.this.dismiss();
            }
        });
    }

}
