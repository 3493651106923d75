/*
 * Shows one fuel site's details: brand image, name, address, distance, price for the selected fuel
 * type and a favourite star. It offers call and drive buttons and, when the site has deals, lists
 * them. onCreate reads the CFNSite from the intent extras or from saved state, then fills the
 * views. For a site with deals it shows a progress view and requests the deals through Proxyer.
 * The request callbacks parse the result and post the adapter setup through the Handler. Tapping a
 * deal opens SiteDealPagerActivity with every deal's detail URL and the tapped index.
 */
package com.solbemex.fleetpro.common.poi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.GasPrice;
import com.solbemex.fleetpro.common.poi.model.SiteDealManager;
import com.solbemex.fleetpro.common.poi.model.utility.TelephoneFormatter;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.poi.utility.BrandImageFactory;
import com.solbemex.fleetpro.common.type.BaseListActivity;
import com.solbemex.fleetpro.common.ui.UIUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;

public class PoiDetailActivity extends BaseListActivity {
	private ImageView favButton;
	private CFNSite site;
	private ArrayList<SiteDeal> deals;
	private ListView dealListView;
	/**
	 * Built in the same order as deals, so a list position indexes both.
	 */
	private String[] dealDetailUrls;
	/**
	 * Created with the activity on the main thread, so Runnables posted to it from request
	 * callbacks run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Used both as the intent extra key and as the saved-state key.
	 */
	public static final String KEY_POI_DETAIL = "FUELMAN_KEY_POI_DETAIL";
	private View progressIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poidetail);
		setTitle(R.string.actionbar_title);
		Util.setUpActionBar(this);

		// get extra info from previous activity
		Bundle extras = getIntent().getExtras();
		// Intent extras take precedence over saved instance state.
		if (extras != null) {
			site = (CFNSite) extras.getParcelable(PoiDetailActivity.KEY_POI_DETAIL);
		} else if (savedInstanceState != null) {
			site = (CFNSite) savedInstanceState.getParcelable(PoiDetailActivity.KEY_POI_DETAIL);
		}

		progressIndicator = findViewById(R.id.progressindicator);
		dealListView = this.getListView();

		ImageView siteBrand = (ImageView) findViewById(R.id.siteListItem_BrandImage);
		TextView storeName = (TextView) findViewById(R.id.siteListItem_Name);
		TextView distanceView = (TextView) findViewById(R.id.siteListItem_Distance);
		TextView address1 = (TextView) findViewById(R.id.siteListItem_Address1);
		TextView address2 = (TextView) findViewById(R.id.siteListItem_Address2);
		TextView fuelType = (TextView) findViewById(R.id.siteListItem_Fueltype);
		TextView fulePrice = (TextView) findViewById(R.id.siteListItem_Gasprice);
		// Site brand image
		if ((siteBrand != null) && (site.getIsBranded())) {
			siteBrand.setImageResource(BrandImageFactory.resolveResourceId(site.getBrand()));
		} else if (siteBrand != null) {
			siteBrand.setImageResource(R.drawable.fuelman); // default
		}
		// Site Name
		if (storeName != null) {
			storeName.setText(site.getName());
		}
		if (address1 != null) {
			address1.setText(site.getAddress());
		}
		if (address2 != null) {
			address2.setText(site.getCity());
		}
		// distance
		if (distanceView != null) {
			Double distance = site.getDistance();
			if (distance == null) {
				distanceView.setText("-- Mi");
			} else {
				// Formatted in the default locale; 3.456 shows as "(3.46 Mi)".
				distanceView.setText(String.format("(%.2f Mi)", distance));
			}
		}
		if (address1 != null) {
			address1.setText(site.getAddress());
		}
		if (address2 != null) {
			address2.setText(site.getCity());
		}
		// fuel type
		if (fuelType != null) {
			// The fuel type comes from the shared SiteDealManager, and the price below uses the
			// same type.
			String fuelTypeStr = SiteDealManager.getInstance().getFuelType();
			fuelType.setText(fuelTypeStr);
		}
		// fuel price
		if (fulePrice != null) {
			String fuelTypeStr = SiteDealManager.getInstance().getFuelType();
			String price = getResources().getString(R.string.fuel_price_unknown);
			GasPrice p = site.getGasPriceByType(fuelTypeStr);
			// Without a price for that type the fuel_price_unknown string stays. A price of 3.5
			// shows as the dollar_sign string followed by "3.50".
			if (p != null) {
				price = getString(R.string.dollar_sign) + String.format("%.2f", p.price);
			}
			fulePrice.setText(price);
		}

		this.favButton = (ImageView) findViewById(R.id.favButton);
		if (ProviderFactory.getFavoriteSiteProvider().isSiteAFavorite(site)) {
			this.favButton.setImageDrawable(this.getResources().getDrawable(R.drawable.star_on));
		} else {
			this.favButton.setImageDrawable(this.getResources().getDrawable(R.drawable.star_off));
		}

		this.favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryLog.addLog("ACTION_POI_DETAIL", "TYPE", "FAVORITE");
				// Asks the provider again on every click instead of caching, so the star follows
				// the stored favourite state.
				boolean isFav = ProviderFactory.getFavoriteSiteProvider().isSiteAFavorite(PoiDetailActivity.this.site);
				if (isFav) {
					ProviderFactory.getFavoriteSiteProvider().removeFavorite(PoiDetailActivity.this.site);
					PoiDetailActivity.this.favButton.setImageDrawable(PoiDetailActivity.this.getResources().getDrawable(R.drawable.star_off));
				} else {
					ProviderFactory.getFavoriteSiteProvider().addFavorite(PoiDetailActivity.this.site);
					PoiDetailActivity.this.favButton.setImageDrawable(PoiDetailActivity.this.getResources().getDrawable(R.drawable.star_on));
				}
			}
		});

		Button driveTo = (Button) findViewById(R.id.driveButton);
		driveTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				driveTo();
			}
		});

		Button callIt = (Button) findViewById(R.id.callSiteButton);
		callIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeCall(site.getPhoneNumber());
			}
		});

		FlurryLog.addLog("VIEW_POI_DETAIL", "HAS_DEAL", (site != null && site.hasDeal()) ? "YES" : "NO");

		// Deals are requested only when the site reports having them. The indicator shown here is
		// hidden by either callback.
		if (site != null && site.hasDeal()) {
			showLoadingIndicator();
			loadDeals(site.getId());
		}
	}

	private void showLoadingIndicator() {
		// Posting lets this be called from any thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (progressIndicator != null) {
					progressIndicator.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void hideLoadingIndicator() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (progressIndicator != null) {
					progressIndicator.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The listener's callbacks may run off the UI thread, so view changes go through handler.post.
	 */
	private void loadDeals(int id) {
		Proxyer.getInstance().getSiteDealsById(id, new RequestManager.RequestListener() {
			@Override
			public void requestSuccessed(String result) {
				try {
					hideLoadingIndicator();

					JSONObject root = new JSONObject(result);
					// Expects the deals under a "result" object. Any parse error lands in the
					// catch and leaves deals null.
					deals = SiteDealJSONParser.JSON2SiteDealList(root.getJSONObject("result"));
					// With no deals the list keeps no adapter, so nothing is shown.
					if (deals == null || deals.size() <= 0) {
						return;
					}

					dealDetailUrls = new String[deals.size()];
					for (int i = 0; i < dealDetailUrls.length; i++) {
						dealDetailUrls[i] = deals.get(i).getDetailUrl();
					}

					handler.post(new Runnable() {

						@Override
						public void run() {
							dealListView.setAdapter(new DealListAdapter(PoiDetailActivity.this, R.layout.dealsitem, deals));
							dealListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

									Object item = parent.getItemAtPosition(position);
									// Only a SiteDeal whose detail URL is non-null opens the
									// pager. The pager gets the whole URL array plus the tapped
									// position.
									if (item instanceof SiteDeal) {
										SiteDeal oneDeal = (SiteDeal) item;
										String url = oneDeal.getDetailUrl();
										if (url != null) {
											Intent intent = new Intent(PoiDetailActivity.this, SiteDealPagerActivity.class);
											intent.putExtra("KEY_DEAL_DETAIL_URLS", dealDetailUrls);
											intent.putExtra("KEY_DEAL_DETAIL_INDEX", position);
											startActivity(intent);
										}
									}
								}
							});
						}
					});

				} catch (Exception e) {
					deals = null;
				}
			}

			@Override
			public void requestFailed(String result) {
				hideLoadingIndicator();
				// A failed request hides the indicator and shows no deals.
				deals = null;
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the site when it is recreated without intent extras.
		outState.putParcelable(PoiDetailActivity.KEY_POI_DETAIL, this.site);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar home item is handled, by closing the activity. Any other item
		// returns false.
		boolean actionFinished = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			actionFinished = true;
			break;
		}
		return actionFinished;
	}

	public void makeCall(String _PhoneNumber) {
		FlurryLog.addLog("ACTION_POI_DETAIL", "TYPE", "CALL");
		// The raw number is passed through TelephoneFormatter before dialling.
		TelephoneFormatter telephoneFormatter = new TelephoneFormatter(_PhoneNumber);
		String formattedPhoneNumber = telephoneFormatter.getFormattedNumber();
		Util.makePhoneCall(formattedPhoneNumber);
	}

	private void driveTo() {
		FlurryLog.addLog("ACTION_POI_DETAIL", "TYPE", "DIRECTION");
		// Sends both the address text and the coordinates to UIUtil.driveTo.
		UIUtil.driveTo(this, site.getAddressString(), site.getLatitude(), site.getLongitude());
	}

	private void requestNavigationInformation() {
		// start a map activity showing the site location
		Intent directionsIntent = new Intent(android.content.Intent.ACTION_VIEW);
		StringBuilder uriString = new StringBuilder();
		// Builds a geo query with a label. Latitude 1.5, longitude 2.5 and brand B give
		// "geo:0,0?q=1.5, 2.5(B)". The site name is used when the site is unbranded.
		uriString.append("geo:0,0?q=").append(site.getLatitude()).append(", ").append(site.getLongitude()).append("(").
					append(site.getIsBranded() ? site.getBrand() : site.getName()).append(")");
		directionsIntent.setData(Uri.parse(uriString.toString()));
		startActivity(directionsIntent);
	}
}
