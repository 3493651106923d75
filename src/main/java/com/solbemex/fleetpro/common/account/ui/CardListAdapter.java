/*
 * Fills list rows for cards, showing the name (masked when the app profile asks for it), the
 * description, the last transaction date, a label chosen by the account domain, and a lock switch.
 * The switch image follows the card's lock state and is disabled and greyed out according to the
 * account manager's flags. Each row's views are found once on inflation and cached in a holder
 * stored in the row's tag, so recycled rows reuse them. The switch button's tag carries its Card
 * so a click handler can tell which card it belongs to.
 */
package com.solbemex.fleetpro.common.account.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.MobileNowAccountManager;
import com.solbemex.fleetpro.common.account.model.Card;
import com.solbemex.fleetpro.common.util.Util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CardListAdapter extends ArrayAdapter<Card> {
	private int mTextViewResourceId;
	private Context mContext;
	/**
	 * The same list handed to the superclass; getView reads rows from it by position.
	 */
	private List<Card> mCards; 
	
	public CardListAdapter(Context context, int textViewResourceId, List<Card> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mTextViewResourceId = textViewResourceId;
		mCards = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CardHolder holder = null;
		if (v == null) {
			v = View.inflate(mContext, mTextViewResourceId, null);
			holder = new CardHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.description = (TextView) v.findViewById(R.id.description);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.amount = (TextView) v.findViewById(R.id.amount);
			holder.active = (ImageButton) v.findViewById(R.id.active);
			// Stores the holder on the row so a recycled convertView skips the findViewById
			// lookups.
			v.setTag(holder);
		} else {
			holder = (CardHolder) v.getTag();
		}

		Card item = mCards.get(position);
		if (item != null) {
			if (AppProfile.getInstance().isCardNameNeedParse()) {
				// Keep the first and last four characters, mask the rest with "X"
				StringBuffer maskedCardNumber = new StringBuffer(item.name).replace(4,
						item.name.length() - 4, StringUtils.repeat("X", item.name.length() - 4 - 4));
				holder.name.setText(maskedCardNumber);
			} else {
				holder.name.setText(item.name);
			}
			holder.description.setText(item.description);
			if (item.hasLastTransactionDate()) {
				holder.date.setText(item.getLastTransactionDateStr());
			} else {
				// Cleared explicitly because a recycled row may still show the previous card's
				// date.
				holder.date.setText("");
			}
			String dm = MobileNowAccountManager.getInstance().getDomain();
			// Both branches format lastTransactionGallons to two decimals. For 12.5, the FleetNet
			// domain shows "12.50" after the gallon label, and any other domain shows "$12.50"
			// after the amount label.
			if ("FleetNet".equalsIgnoreCase(dm)) {
				holder.amount.setText(Util.getString(R.string.gallon_title) + String.format("%.2f", item.lastTransactionGallons));				
			} else {
				holder.amount.setText(Util.getString(R.string.amount_title) + String.format("$%.2f", item.lastTransactionGallons));
			}
			
			if (AppProfile.getInstance().hasCardAccountInfo()) {
				// Looked up on each call rather than cached in the holder.
				v.findViewById(R.id.transaction).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.transaction).setVisibility(View.GONE);
			}
			
			// Locked cards show switch_off and unlocked cards show switch_on. The manager's
			// disable flag for that action disables the button and greys the icon.
			if (item.isLocked()) {
				if (MobileNowAccountManager.getInstance().isLockDisabled()) {
					setImageButtonEnabled(mContext, false, holder.active, R.drawable.switch_off);	
				} else {
					setImageButtonEnabled(mContext, true, holder.active, R.drawable.switch_off);	
				}
			} else {
				if (MobileNowAccountManager.getInstance().isUnLockDisabled()) {
					setImageButtonEnabled(mContext, false, holder.active, R.drawable.switch_on);	
				} else {
					setImageButtonEnabled(mContext, true, holder.active, R.drawable.switch_on);	
				}
			}

			holder.active.setTag(item);
		}
		return v;
	}

	public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
	    item.setEnabled(enabled);
	    Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
	    Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
	    item.setImageDrawable(icon);
	} 

	public static Drawable convertDrawableToGrayScale(Drawable drawable) 
	{
	    if (drawable == null) {
	        return null;
	    }
	    // mutate gives this drawable its own state, so the color filter doesn't spread to other
	    // drawables loaded from the same resource.
	    Drawable res = drawable.mutate();
	    // SRC_IN paints every visible pixel gray but keeps the icon's transparency, so its shape
	    // stays.
	    res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

	    return res;

	}	
	
	class CardHolder {
		TextView name;
		TextView description;
		TextView date;
		TextView amount;
		ImageButton active;
	}
}
