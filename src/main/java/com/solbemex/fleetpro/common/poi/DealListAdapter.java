package com.solbemex.fleetpro.common.poi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.util.image.ImageDownloadManager;

import java.util.ArrayList;

/**
 * Shows each SiteDeal's name, title and brand icon in rows built from the given layout.
 */
public class DealListAdapter extends ArrayAdapter<SiteDeal> {
	private int mTextViewResourceId;
	private Context mContext;
	private ArrayList<SiteDeal> mDeals;

	public DealListAdapter(Context context, int textViewResourceId, ArrayList<SiteDeal> deals) {
		super(context, textViewResourceId, deals);
		mContext = context;
		mDeals = deals;
		mTextViewResourceId = textViewResourceId;
	}

	/**
	 * Builds the row for a deal, reusing the convert view and its holder when one is passed in.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/**
		 * Modifiable var that defaults to the variable passed in.
		 */
		View iV = convertView;
		DealItem item;

		/**
		 * If there is no view...
		 */
		if (iV == null) {
			/**
			 * Use the inflator to instantiate it.
			 */
			iV = View.inflate(mContext, mTextViewResourceId, null);
			/**
			 * And create a new bucket to store all of it's needed references.
			 */
			item = new DealItem();
			item.name = (TextView) iV.findViewById(R.id.name);
			item.title = (TextView) iV.findViewById(R.id.title);
			item.brandIcon = (ImageView) iV.findViewById(R.id.brand_icon);
			// The holder is kept as the view tag so recycled rows skip the findViewById lookups.
			iV.setTag(item);
			/**
			 * If the convert view was already populated, then just set the bucket equal to the passed in Tag.
			 */
		} else {
			// Recycled views must have been built by this method, or the tag will not be a
			// DealItem.
			item = (DealItem) iV.getTag();
		}

		SiteDeal deal = mDeals.get(position);
		item.title.setText(deal.getTitle());
		item.name.setText(deal.getName());
		// The icon is fetched only when the deal has a URL; otherwise the ImageView is cleared.
		if (deal.getIconUrl() != null) {
			ImageDownloadManager.getInstance().download(deal.getIconUrl(), item.brandIcon, null, false);
		} else {
			item.brandIcon.setImageDrawable(null);
		}
		return iV;
	}

	class DealItem {
		TextView name;
		TextView title;
		ImageView brandIcon;
	}
}
