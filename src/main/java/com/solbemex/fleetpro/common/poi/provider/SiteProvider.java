/*
 * Runs one site search at a time: fetchSites sends the request through a ServiceProxy, the result
 * handler parses the response on a new thread, and the parsed sites return through a Handler to be
 * filtered and cached. The state flag blocks overlapping searches and goes back to READY once a
 * search succeeds, fails or is cancelled. Listeners hear the outcome through local broadcasts, and
 * a new cache key marks each new set of sites.
 */
package com.solbemex.fleetpro.common.poi.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;
import com.solbemex.fleetpro.common.poi.network.SolbeMexApplicationException;
import com.solbemex.fleetpro.common.poi.network.OperationFailure;
import com.solbemex.fleetpro.common.poi.network.OperationSuccess;
import com.solbemex.fleetpro.common.poi.network.RESTOperationResultHandler;
import com.solbemex.fleetpro.common.poi.network.ServiceProxy;
import com.solbemex.fleetpro.common.poi.utility.SearchUtil;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class SiteProvider extends BaseContextProvider {
	/**
	 * READY accepts a new search; PROCESSING_REQUEST makes fetchSites refuse until the current one
	 * ends.
	 */
	public static enum SiteProviderState {
		READY, PROCESSING_REQUEST
	};

	private ServiceProxy fetchServiceProxy;
	
	private SiteProviderState siteProviderState;
	private boolean latestRequestIsCancelled;
	double centerLatitude = 0.0; // center of last search
	double centerLongitude = 0.0;
	double currentLatitude = 0.0; // update for current location
	double currentLongitude = 0.0;
	Context context;

	private CFNSiteCache sites = new CFNSiteCache();

	/**
	 * pendingSearchCoordinate holds the center of the search in flight and becomes
	 * lastSearchCoordinate only once its results are stored; both start invalid.
	 */
	private Coordinate lastSearchCoordinate = Coordinate.invalidCoordinate();
	private Coordinate pendingSearchCoordinate = Coordinate.invalidCoordinate();

	/**
	 * Replaced with a new random value each time the cached sites change, so holders of an old key
	 * can tell their copy is stale.
	 */
	private UUID cacheKey;

	/**
	 * Built without a Looper, so it posts to the thread that created this provider; parsed results
	 * are filtered and stored there.
	 */
	private Handler handler = new Handler();

	public SiteProvider(Context applicationContext) {
		super(applicationContext);
		context = applicationContext;
		setSiteProviderState(SiteProviderState.READY);
		cacheKey = UUID.randomUUID();
	}

	public synchronized SiteProviderState getSiteProviderState() {
		return siteProviderState;
	}

	private synchronized void setSiteProviderState(SiteProviderState siteProviderState) {
		this.siteProviderState = siteProviderState;
	}

	private synchronized boolean isLatestRequestIsCancelled() {
		return latestRequestIsCancelled;
	}

	private synchronized void setLatestRequestIsCancelled(boolean latestRequestIsCancelled) {
		this.latestRequestIsCancelled = latestRequestIsCancelled;
	}

	public Coordinate getLastSearchCoordinate() {
		return lastSearchCoordinate;
	}

	public UUID getCacheKey() {
		return cacheKey;
	}

	public ArrayList<CFNSite> getSites() {
		return sites.getSites();
	}
	
	public void setCurrentLocation(LatLng currLoc) {
		currentLatitude = currLoc.latitude;
		currentLongitude = currLoc.longitude;
	}

	/**
	 * Returns false and sends nothing if a search is already running. The filter arguments go into
	 * the server request; processNewData filters again using SearchUtil's settings.
	 */
	public boolean fetchSites(Coordinate searchCenter, int radius, int filterFuel, int filterDriver, int filterSite,
			int filterTruck, int filters, int brands) throws SolbeMexApplicationException {
		boolean result = true;

		if (getSiteProviderState() == SiteProviderState.READY) {
			setSiteProviderState(SiteProviderState.PROCESSING_REQUEST);
			setLatestRequestIsCancelled(false);
			pendingSearchCoordinate = new Coordinate(searchCenter);
			centerLatitude = searchCenter.getLat();
			centerLongitude = searchCenter.getLon();
			
			int networkId = 99;
				
			SiteFetch siteFetchResource = new SiteFetch(searchCenter.getLat(), searchCenter.getLon(), networkId, radius, filterFuel, filterDriver, filterSite, filterTruck, filters, brands);
			fetchServiceProxy = new ServiceProxy(siteFetchResource.getHttpRequest(), new SiteFetchResultHandler());

			fetchServiceProxy.invoke();
		}
		else
			result = false;

		return result;
	}

	/**
	 * Only sets a flag; the request keeps running, and the flag is honoured only if set before a
	 * successful response arrives.
	 */
	public void cancel() {
		setLatestRequestIsCancelled(true);
	}

	/**
	 * Keeps sites that pass every filter, then replaces the cache, renews the key, promotes the
	 * pending coordinate, broadcasts success and marks the provider READY.
	 */
	private void processNewData(ArrayList<CFNSite> newSites) {
		SearchUtil su = new SearchUtil(context);
		ArrayList<CFNSite> filteredSites = new ArrayList<CFNSite>();

		for (int nIndex = 0; nIndex < newSites.size(); nIndex++) {
			CFNSite site = newSites.get(nIndex);

			boolean bNetwork = true; // no network filter is applied

			boolean bFuelType = true;

			// A nonzero filter is a bit mask the site must contain in full: with filter 0b0101 a
			// site with 0b0111 passes, since 0b0111 & 0b0101 is 0b0101, while 0b0100 fails; zero
			// lets every site through. Truck and driver checks work the same way.
			if (su.getFilterFuel() != 0) {
				if ((site.getFuelTypes() & su.getFilterFuel()) == su.getFilterFuel())
					bFuelType = true;
				else
					bFuelType = false;
			} else {
				bFuelType = true;
			}

			boolean bTruck = true;

			if (su.getFilterTruck() != 0) {
				if ((site.getTruckSpecifics() & su.getFilterTruck()) == su.getFilterTruck())
					bTruck = true;
				else
					bTruck = false;
			} else {
				bTruck = true;
			}

			boolean bDriver = true;

			if (su.getFilterDriver() != 0) {
				if ((site.getDriveComforts() & su.getFilterDriver()) == su.getFilterDriver())
					bDriver = true;
				else
					bDriver = false;
			} else {
				bDriver = true;
			}

			boolean bBrands;
			
			// Branded sites with their own filter entry use it, other brands share one catch-all
			// setting, and unbranded sites use the independent-locations setting.
			if (site.getIsBranded()) {
				if (su.isBrandFilterAvailable(site.getBrand())) {
					bBrands = su.getHasBrand(site.getBrand());
				} else {
					bBrands = su.getHasAllOtherBrands();				
				}
			} else {
				bBrands = su.getHasBrand("Independent_Locations");				
			}

			if ( bNetwork && bFuelType && bTruck && bDriver && bBrands ) {
				filteredSites.add(site);
			}
		}

		sites.clearSites();
		sites.add(filteredSites);
		cacheKey = UUID.randomUUID();

		lastSearchCoordinate = new Coordinate(pendingSearchCoordinate);
		pendingSearchCoordinate = Coordinate.invalidCoordinate();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(applicationContext);

		lbm.sendBroadcast(new Intent("com.solbemex.fleetpro.common.sites_update_success"));

		setSiteProviderState(SiteProviderState.READY);
	}

	/**
	 * Frees the provider for another search but keeps the sites cached by the previous one.
	 */
	private void processError(SolbeMexApplicationException e) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(applicationContext);

		lbm.sendBroadcast(new Intent("com.solbemex.fleetpro.common.sites_update_failure"));

		setSiteProviderState(SiteProviderState.READY);
	}

	/**
	 * Parses off the handler's thread, then posts the outcome back so processNewData or
	 * processError runs there.
	 */
	private class SiteFetchResultProcessor implements Runnable {
		private JSONObject JSONContent;

		public SiteFetchResultProcessor(JSONObject JSONContent) {
			this.JSONContent = JSONContent;
		}

		public void run() {
			SiteJSONParser siteParser = new SiteJSONParser();

			if (siteParser.parse(JSONContent)) {
				final ArrayList<CFNSite> sites = siteParser.getSites();

				handler.post(new Runnable() {
					public void run() {
						processNewData(sites);
					}
				});
			} else {
				handler.post(new Runnable() {
					public void run() {
						SolbeMexApplicationException e = new SolbeMexApplicationException(108);
						
						processError(e);
					}
				});
			}
		}
	}

	private class SiteFetchResultHandler implements RESTOperationResultHandler {
		public void operationCompleted(OperationSuccess result) {
			// A cancelled request skips parsing and only resets the state, so no broadcast is
			// sent.
			if (!isLatestRequestIsCancelled()) {
				SiteFetchResultProcessor siteFetchResultProcessor = new SiteFetchResultProcessor(
						result.getResponseContent());
				Thread siteResultProcessorThread = new Thread(siteFetchResultProcessor);

				siteResultProcessorThread.start();
			} else {
				setSiteProviderState(SiteProviderState.READY);
			}
		}

		/**
		 * Reported even if cancel was called, since the flag is not checked here.
		 */
		public void operationCompletedWithErrors(OperationFailure result) {
			handler.post(new Runnable() {
				public void run() {
					SolbeMexApplicationException e = new SolbeMexApplicationException(106);

					processError(e);
				}
			});
		}
	}

	public int getSiteCount() {
		return sites.getSites().size();
	}

	public double getCenterLatitude() {
		return centerLatitude;
	}

	public double getCenterLongitude() {
		return centerLongitude;
	}


}
