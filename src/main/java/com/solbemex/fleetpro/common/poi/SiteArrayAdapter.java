/*
 * Binds CFNSite objects to list rows using a view holder cached in each row's tag. For each
 * position it fills the brand logo or a default, the display name, distance, address, deal marker,
 * the price for the globally selected fuel type, and a favorite star. Tapping the star toggles the
 * favorite through the favorite provider, and tapping the row opens PoiDetailActivity with the
 * site attached. makeCall is separate from row binding: it shows a yes/no confirmation before
 * handing the formatted number to CallLaunchClickListener.
 */
package com.solbemex.fleetpro.common.poi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.GasPrice;
import com.solbemex.fleetpro.common.poi.model.SiteDealManager;
import com.solbemex.fleetpro.common.poi.model.utility.TelephoneFormatter;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.poi.utility.BrandImageFactory;
import com.solbemex.fleetpro.common.poi.utility.CallLaunchClickListener;

import java.util.ArrayList;

public class SiteArrayAdapter extends ArrayAdapter<CFNSite> {

	/**
	 * Supplies resources and drawables and starts the detail activity.
	 */
	private Activity activity;
	/**
	 * The same list passed to ArrayAdapter; getView reads each row's site from it by position.
	 */
	private ArrayList<CFNSite> items;

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups; it is stored
	 * as the row view's tag.
	 */
	class DeviceHolder {
		private ImageView brandImageView;
		private TextView tvSiteName;
		private TextView tvDistance;
		private TextView tvAddress1;
		private TextView tvAddress2;
		private Button dealsButton;
		private TextView fuelType;
		private TextView fulePrice;
		private ImageView favoriteButton;
	}

	public SiteArrayAdapter(Activity _activity, int _textViewResourceId,ArrayList<CFNSite> _Objects) {
		super(_activity, _textViewResourceId, _Objects);
		this.activity = _activity;
		this.items = _Objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		DeviceHolder holder;

		// A new row is inflated only when there is no recycled view. A recycled row reuses its
		// tagged holder and still shows the previous site until each field below is set again.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.site_list_item, null);

			holder = new DeviceHolder();
			holder.brandImageView = (ImageView) v.findViewById(R.id.siteListItem_BrandImage);
			holder.tvSiteName = (TextView) v.findViewById(R.id.siteListItem_Name);
			holder.tvDistance = (TextView) v.findViewById(R.id.siteListItem_Distance);
			holder.tvAddress1 = (TextView) v.findViewById(R.id.siteListItem_Address1);
			holder.tvAddress2 = (TextView) v.findViewById(R.id.siteListItem_Address2);
			holder.dealsButton = (Button) v.findViewById(R.id.dealsButton);
			holder.fuelType = (TextView) v.findViewById(R.id.siteListItem_Fueltype);
			holder.fulePrice = (TextView) v.findViewById(R.id.siteListItem_Gasprice);
			holder.favoriteButton = (ImageView) v.findViewById(R.id.favButton);
			v.setTag(holder);
		} else {
			holder = (DeviceHolder) v.getTag();
		}

		final CFNSite site = items.get(position);
		if (site != null) {
			if (holder.brandImageView != null && site.getIsBranded()) {
				holder.brandImageView.setImageResource(BrandImageFactory.resolveResourceId(site.getBrand()));
				holder.brandImageView.setVisibility(View.VISIBLE);
			} else {
				holder.brandImageView.setImageResource(R.drawable.fuelman); // default brand logo
			}
			if (holder.tvSiteName != null) {
				String brand = site.getBrand();
				String name = site.getName();
				// Branded sites show the brand as their title; unbranded sites show their own
				// name.
				String s = site.getIsBranded() ? brand : name;
				holder.tvSiteName.setText(s);
			}
			if (holder.tvDistance != null) {
				Double distance = site.getDistance();
				
				// A missing distance shows "-- Mi"; otherwise two decimals in parentheses, so
				// 3.456 becomes "(3.46 Mi)".
				if(distance == null){
					holder.tvDistance.setText("-- Mi");
				}else{
					holder.tvDistance.setText(String.format("(%.2f Mi)", distance));
				}
			}
			if (holder.tvAddress1 != null) {
				holder.tvAddress1.setText(site.getAddress());
				if (holder.tvAddress2 != null) {
					holder.tvAddress2.setText(site.getCity() + ", " + site.getState());
					holder.tvAddress2.setVisibility(View.VISIBLE);
				}
				final DeviceHolder holder1 = holder;
				// once laid out, fold the address into one line if it wraps
				holder.tvAddress1.post(new Runnable() {
					@Override
					public void run() {
						if (holder1.tvAddress1.getLineCount() > 1) {
							holder1.tvAddress1.setText(site.getAddress() + ", " + site.getCity() + ", " + site.getState());
							if (holder1.tvAddress2 != null) {
								holder1.tvAddress2.setVisibility(View.GONE);
							}
						}
					}
				});
			}
			if (holder.dealsButton != null) {
				if (site.hasDeal()) {
					holder.dealsButton.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the button's space, so rows with and
					// without deals line up.
					holder.dealsButton.setVisibility(View.INVISIBLE);// will leave a blank space behind
				}
			}
			if (holder.fuelType != null) {
				// The fuel type comes from the shared SiteDealManager, so every row shows the same
				// type.
				String fuelType = SiteDealManager.getInstance().getFuelType();
				holder.fuelType.setText(fuelType);
			}
			if (holder.fulePrice != null) {
				String fuelType = SiteDealManager.getInstance().getFuelType();
				// Starts as the "unknown" text and is replaced only when the site has a price for
				// the selected type; a price of 3.5 becomes the dollar-sign string followed by
				// "3.50".
				String price = activity.getResources().getString(R.string.fuel_price_unknown);
				GasPrice p = site.getGasPriceByType(fuelType);
				if (p != null) {
					price = activity.getResources().getString(R.string.dollar_sign) + String.format("%.2f", p.price);
				}
				holder.fulePrice.setText(price);
			}
			if (holder.favoriteButton != null) {
				// The star's initial icon comes from the favorite provider. The click listener is
				// reassigned on every bind, so a recycled row toggles the site it now shows.
				if (ProviderFactory.getFavoriteSiteProvider().isSiteAFavorite(site)) { 
					// check to see if its already a favorite and set the icon appropriately		
					holder.favoriteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_on));
				} else{	
					holder.favoriteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_off));
				}
				holder.favoriteButton.setOnClickListener(new View.OnClickListener() {				
				
					final CFNSite finalSite = site;
					@Override
					public void onClick(View v) {
						// The clicked view is the star itself, and findViewById on a view whose id
						// matches returns that same view.
						ImageView FavoriteButton = (ImageView)v.findViewById(R.id.favButton);
						// The favorite state is read again at click time, so the toggle follows
						// the provider and not the icon drawn at bind time.
						if (ProviderFactory.getFavoriteSiteProvider().isSiteAFavorite(finalSite)){
							ProviderFactory.getFavoriteSiteProvider().removeFavorite(finalSite);
							FavoriteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_off));						
						} else {
							ProviderFactory.getFavoriteSiteProvider().addFavorite(finalSite);
							FavoriteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.star_on));
						}
					}
				});
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The site travels as an extra under "FUELMAN_KEY_POI_DETAIL", which compiles
					// only because CFNSite is Serializable or Parcelable.
					Intent siteDetail = new Intent(activity, PoiDetailActivity.class);
					siteDetail.putExtra("FUELMAN_KEY_POI_DETAIL", site);
					activity.startActivity(siteDetail);
				}
			});
		}
		return v;
	}

	/**
	 * Formats the number, then asks for confirmation in a dialog that back presses and outside
	 * taps cannot dismiss. "Yes" passes the formatted number to CallLaunchClickListener; "No" just
	 * cancels the dialog.
	 */
	public void makeCall(String _PhoneNumber) {

		TelephoneFormatter telephoneFormatter=new TelephoneFormatter(_PhoneNumber);
		String formattedPhoneNumber = telephoneFormatter.getFormattedNumber();

		final Context ctx = activity;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);

		dialogBuilder
		.setMessage(ctx.getResources().getString(R.string.call_confirmation)+" " + formattedPhoneNumber + "?")
		.setCancelable(false)
		.setPositiveButton(ctx.getResources().getString(R.string.yes),new CallLaunchClickListener(formattedPhoneNumber, ctx))
		.setNegativeButton(ctx.getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = dialogBuilder.create();
		if(alert!=null){
			alert.show();
		}
	}
}
