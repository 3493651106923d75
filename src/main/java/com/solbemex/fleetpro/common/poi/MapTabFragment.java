/*
 * Shows fuel sites as custom markers on a Google Map inside a fragment that also hosts a search
 * fragment, and reloads the sites whenever the camera settles. On resume it obtains the map,
 * initializes the providers, places the camera, locates the device and queues a delayed reload on
 * a static handler. Camera moves, map-update broadcasts and failed updates all re-queue that same
 * message. When it fires, the provider is asked to fetch sites around the camera target. A success
 * broadcast redraws every marker from the provider's list. The marker-to-site map and selectedSite
 * tie marker clicks to the info window and the detail screen, and onStop writes the camera
 * position to shared preferences.
 */
package com.solbemex.fleetpro.common.poi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.poi.model.CFNSite;
import com.solbemex.fleetpro.common.poi.model.SiteDealManager;
import com.solbemex.fleetpro.common.poi.model.utility.Coordinate;
import com.solbemex.fleetpro.common.poi.provider.LocationSearchSuggestionProvider;
import com.solbemex.fleetpro.common.poi.provider.ProviderFactory;
import com.solbemex.fleetpro.common.poi.provider.SiteProvider;
import com.solbemex.fleetpro.common.poi.utility.BrandImageFactory;
import com.solbemex.fleetpro.common.util.BitmapUtil;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.fleetpro.common.util.image.BrandImageCache;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the map's marker, info-window, map-click and camera listener and as its location source,
 * and takes fixes from the LocationManager as a LocationListener, so all of these callbacks land
 * on this one instance.
 */
public class MapTabFragment extends Fragment implements
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener,
		LocationSource, LocationListener,
        GoogleMap.OnCameraChangeListener {

	/**
	 * Definitions/Constants
	 */
    private static final String APPLICATION_PREFERENCES_NAME = "com.solbemex.cfnsitelocator.preferences";
    /**
     * Zoom used when no saved camera position is accepted in setUpMap, and restored when locating
     * the device fails.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 12.5f;

    /**
     * START_DELAY spaces the first reload after setUpMap; TOUCH_DELAY is the quiet period after a
     * camera move or broadcast before a reload fires.
     */
    private static final int START_DELAY = 2500; // 2.5 seconds
    private static final int TOUCH_DELAY = 1000; // 1 second
    /**
     * Fallback center: the initial currentMapCenter, and what locateMe falls back to on an
     * exception.
     */
    private static final LatLng CENTER = new LatLng(36.527295, -97.485353);
    private static final double LATITUDE_CENTER_NORTH_AMERICA     = 36.527295;
    private static final double LONGITUDE_CENTER_NORTH_AMERICA    = -97.485353;

    /**
     * Private Member Variables
     */
    private long         lastRefreshTime   = -1;

    private Location        currentLoc;
    private SupportMapFragment mapFragment;
    private GoogleMap       mMap;
    private UiSettings      mUiSettings;
    private SearchFragment  searchFragment;
    /**
     * Camera snapshot filled by SaveMap or RestoreMap; setUpMap treats a latitude or longitude of
     * 0 or 360 as no saved position.
     */
    float  m_fSavedBearing;
    float  m_fSavedZoomLevel;
    float  m_fSavedTilt;
    double  m_dblSavedLatitude;
    double  m_dblSavedLongitude;
    SharedPreferences prefs = null;

    /**
     * Zoom and center the reload handler compares with the live camera; a fetch is only requested
     * when they differ.
     */
    private float currentMapZoomLevel = DEFAULT_ZOOM_LEVEL;
    private LatLng currentMapCenter = CENTER;
    /**
     * True while a redraw follows a camera move; populateMap then keeps the camera rather than
     * fitting it to the sites, and resets the flag afterwards.
     */
    private boolean bCameraChanged = false;
    /**
     * Guards isProcessingChangeNotification for the reader method below.
     */
    private final ReentrantLock isProcessingChangeNotificationLock = new ReentrantLock();

    /**
     * Created with the fragment, so broadcast work posted to it runs on that thread's looper,
     * where map calls are made.
     */
    private final Handler handler = new Handler();
    private Handler gpsTimeoutHandler = null;

    /**
     * Site whose info window is shown; set by marker clicks, cleared by map clicks and empty
     * redraws, and re-matched by coordinates in populateMap.
     */
    CFNSite selectedSite;


    /**
     * Row chosen in the fuel-type dialog; it is only stored when OK is pressed.
     */
    private int  fuelTypeIndex;

    private BroadcastReceiver siteDataUpdateSuccessBroadcastReceiver;
    private BroadcastReceiver siteDataUpdateFailureBroadcastReceiver;
    private updateMapReceiver updateMapReceiver;

    boolean isProcessingChangeNotification = false;

    private SiteProvider siteProvider;
    private UUID siteCacheKey;
    private LocationSearchSuggestionProvider locationSearchSuggestionProvider;

    /**
     * Sites currently drawn, replaced by the provider's list on each populateMap.
     */
    private ArrayList<CFNSite> sites = new ArrayList<CFNSite>();
    /**
     * Maps each drawn marker back to its site for click handling; cleared with the markers on
     * every redraw.
     */
    private HashMap<Marker, CFNSite> siteMap = new HashMap<Marker, CFNSite>();

    Coordinate  currentSearchCoordinate = null;

    Criteria myCriteria;
    LocationManager mLocationManager = null;
    /**
     * Listener the map passes to activate; location fixes are forwarded to it so the my-location
     * dot moves.
     */
    LocationSource.OnLocationChangedListener mLocationListener = null;
    boolean bNotRecvLocation = true;

    /**
     * Reads the flag under the lock, waiting at most 10 ms. A timeout or an interrupt reports
     * true, so the reload handler skips its fetch rather than block the thread.
     */
    boolean isProcessingChangeNotification() {
        boolean result;
        try {

            if (this.isProcessingChangeNotificationLock.tryLock(10, TimeUnit.MILLISECONDS)) {
                try {
                    result = this.isProcessingChangeNotification;
                } finally {
                    this.isProcessingChangeNotificationLock.unlock();
                }
            } else {
                result = true; // assume always in a processing state if we couldn't take the lock!
            }
        } catch (InterruptedException e) {
            result = true; // assume always in a processing state if we couldn't take the lock!
        }
        return result;
    }

    /**
     * Static handler shared by every instance; each message carries its fragment in obj, and any
     * exception during the reload, such as a null map, is swallowed.
     */
    private static Handler handlerMapReload = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            MapTabFragment mapFrag = (MapTabFragment) msg.obj;

            try {
                // Nothing is fetched while a change notification is being processed or the lock
                // can't be taken.
                if (mapFrag.isProcessingChangeNotification() == false) {
                    CameraPosition pointCamera = mapFrag.mMap.getCameraPosition();
                    // Fetch only when the camera zoom or target differs from the stored zoom and
                    // center.
                    if ((mapFrag.currentMapZoomLevel != pointCamera.zoom)
                            || !mapFrag.currentMapCenter.equals(pointCamera.target)) {
                        String radius;
                        double distMiles = 25;
                        radius = SiteDealManager.getInstance().getSearchRadius();
                        try {
                            // An unparseable radius keeps the 25-mile default.
                            distMiles = Double.parseDouble(radius);
                        } catch (Exception ex) {
                        }

                        // clamp the search radius to 1..25 miles
                        if (distMiles > 25) {
                            distMiles = 25;
                        } else if (distMiles < 1) {
                            distMiles = 1;
                        }
                        // Truncates after clamping: "7.9" gives 7, "0.5" gives 1, "50" gives 25.
                        int nSearchRadius = ((int) distMiles);

                        Coordinate currentSearchCoordinate = new Coordinate(pointCamera.target.latitude, pointCamera.target.longitude);
                        // Set before fetching so the redraw that follows keeps the user's camera
                        // instead of re-fitting it to the sites.
                        mapFrag.bCameraChanged = true;
                        // Asks for sites around the camera target; the success broadcast receiver
                        // later redraws from the provider's sites.
                        mapFrag.siteProvider.fetchSites(currentSearchCoordinate, nSearchRadius,0,0,0,0,0,0);
                    }                    
                }
            } catch (Exception ex) {
            }

        }
    };

    /**
     * Marks the camera as changed and queues a reload TOUCH_DELAY later, replacing any queued one.
     */
    private void scheduleMapReload() {
        bCameraChanged = true;
        android.os.Message msg = new android.os.Message();
        msg.what = 1;
        msg.obj = MapTabFragment.this;

        // Dropping any queued reload first means a burst of calls yields one reload, TOUCH_DELAY
        // after the last call; the static handler drops it whichever instance queued it.
        MapTabFragment.handlerMapReload.removeMessages(1);
        MapTabFragment.handlerMapReload.sendMessageDelayed(msg, TOUCH_DELAY);
    }

	/**
	 * Main Overrides for MapTabView
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// if we don't have a container to use, then just exit
		if (container == null) {
			// No container means the fragment shows no view.
			return null;
		}

		// attempt to inflate the tab view
		View mv = null;
		try {
			mv = inflater.inflate(R.layout.maptabview, container, false);
		} catch (Exception ex) {
			Log.e("Map", "Exception occurred: " + ex.toString());
			// Inflation failures are logged and rethrown, so they crash rather than yield an empty
			// tab.
			throw new RuntimeException(ex);
		}
        // When the manager reports no fuel type yet, it is told the setup is finished and the
        // picker is shown; Cancel leaves the stored fuel type as it was.
        if(!SiteDealManager.getInstance().isFuelTypeSet())
        {
            SiteDealManager.getInstance().finishFuelTypeSet(true);
            showFuelTypeDialog();
        }
		return mv;
	}

    private void showFuelTypeDialog()
    {

        // The same array supplies both the labels shown and the value stored.
        final String[] items = getResources().getStringArray(R.array.poi_search_fueltype_val);
        // Preselects the row that matches the stored fuel type.
        fuelTypeIndex = Util.getIndexOfValue(items, SiteDealManager.getInstance().getFuelType());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Fuel type");
        // Tapping a row only moves fuelTypeIndex; nothing is saved until OK.
        builder.setSingleChoiceItems(items, fuelTypeIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                fuelTypeIndex = item;
            }
        });
        //positive button
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chosen fuel type is stored before the map is redrawn from the provider's
                // current sites, so the markers show its prices.
                SiteDealManager.getInstance().setFuelType(items[fuelTypeIndex]);
                populateMap(null);
                // Logs the chosen value in upper case.
                FlurryLog.addLog("ACTION_SETTING_FUEL_TYPE", "FUEL_TYPE", items[fuelTypeIndex].toUpperCase());
            }
        });
        //negative button
        builder.setNegativeButton("Cancel", null);

        AlertDialog alert = builder.create();
        alert.show();

    }

	/**
	 * Clears mMap so setUpMapIfNeeded takes the map from the map fragment created below.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mMap = null;

		FragmentManager fm = getChildFragmentManager();

		mapFragment = SupportMapFragment.newInstance();
		// The transaction commits asynchronously, so the map may not exist yet; setUpMapIfNeeded
		// retries on each onResume while mMap is null.
		fm.beginTransaction().replace(R.id.site_deal_map, mapFragment).commit();

        searchFragment = new SearchFragment();
        // attempt to insert fragment using the fragment transaction
        fm.beginTransaction().replace(R.id.map_tab_view_search, searchFragment).commit();        
	}

	public void onDestroyView() {
		super.onDestroyView();
	}

    /**
     * Fresh receivers are registered on every start and unregistered and cleared in onStop, so
     * broadcasts reach this fragment only while it is started.
     */
    public void onStart() {
        super.onStart();
        siteDataUpdateSuccessBroadcastReceiver = new SiteDataUpdateSuccessBroadcastReceiver();
        siteDataUpdateFailureBroadcastReceiver = new SiteDataUpdateFailureBroadcastReceiver();

        updateMapReceiver = new updateMapReceiver();
        // Each of the three actions is delivered within the app through LocalBroadcastManager.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                this.getActivity().getApplicationContext());
        lbm.registerReceiver(siteDataUpdateSuccessBroadcastReceiver,
                new IntentFilter("com.solbemex.fleetpro.common.sites_update_success"));
        lbm.registerReceiver(siteDataUpdateFailureBroadcastReceiver,
                new IntentFilter("com.solbemex.fleetpro.common.sites_update_failure"));

        lbm.registerReceiver(updateMapReceiver,
                new IntentFilter("com.solbemex.fleetpro.common.map_update"));

    }

    public void onPause() {
        if (mMap != null) {
            // Detaches the location source while paused; resetting lastRefreshTime makes the next
            // onResume redraw.
            mMap.setLocationSource(null);
            lastRefreshTime = -1;
        }

        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Must run first: it creates the providers and the map that the steps below use.
        setUpMapIfNeeded();
        // Skips the redraw while the provider is still handling a request.
        if (siteProvider == null || siteProvider.getSiteProviderState() != SiteProvider.SiteProviderState.PROCESSING_REQUEST) {
            // Redraws when the provider's cache key has moved past the one last drawn, or when
            // favorites changed after the last draw, since favorites set the marker frames.
            if ((siteCacheKey != null && !siteCacheKey.equals(siteProvider.getCacheKey()))
                    || lastRefreshTime < ProviderFactory.getFavoriteSiteProvider().getLastUpdateTime()) {
                populateMap(null);
            }
        }
        // Refreshes the device location on every resume, not just on first setup.
        locateMe();
    }

    public void onStop() {

        // Saves the camera before teardown so it is persisted while the map still exists.
        SaveMap();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext());
        lbm.unregisterReceiver(siteDataUpdateSuccessBroadcastReceiver);
        lbm.unregisterReceiver(siteDataUpdateFailureBroadcastReceiver);
        lbm.unregisterReceiver(updateMapReceiver);

        siteDataUpdateSuccessBroadcastReceiver = null;
        siteDataUpdateFailureBroadcastReceiver = null;
        updateMapReceiver = null;

        // Location updates are only removed here when the map's listener is still attached.
        if (mLocationManager != null && mLocationListener != null)
        {
            mLocationManager.removeUpdates(this);
            mLocationListener = null;
        }

        super.onStop();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Helper Methods
	 **/

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = mapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // Providers are initialized only once a map exists, so a failed getMap leaves
                // siteProvider null until a later resume.
                ProviderFactory.initialize(getActivity().getApplicationContext());
                locationSearchSuggestionProvider = ProviderFactory.getLocationSearchSuggestionProvider();
                locationSearchSuggestionProvider.initialize();
                siteProvider = ProviderFactory.getSiteProvider();
                setUpMap();
            }

        }


    }
    
    /**
     * Registers the map listeners, configures the map UI, moves the camera
     * and schedules the initial site reload.
     * <p>
     * This should only be called once and when we are sure that {@link #mMap}
     * is not null.
     */
    private void setUpMap() {

        // Exceptions while registering listeners are swallowed so UI setup still runs.
        try {
            mMap.setOnMarkerClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
            mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
            mMap.setOnCameraChangeListener(this);
            mMap.setOnMapClickListener(this);
        } catch (Exception ex) {
        }

        // Configure the map UI settings
        mUiSettings = mMap.getUiSettings();
        // Enable the location layer.
        if (mUiSettings != null) {
            // Pinch and double-tap still zoom because zoom gestures stay enabled; only the buttons
            // are hidden.
            mUiSettings.setZoomControlsEnabled(false);

            mUiSettings.setCompassEnabled(true);

            mUiSettings.setMyLocationButtonEnabled(true);
            mMap.setMyLocationEnabled(true);

            mUiSettings.setScrollGesturesEnabled(true);
            mUiSettings.setZoomGesturesEnabled(true);
            mUiSettings.setTiltGesturesEnabled(true);
            mUiSettings.setRotateGesturesEnabled(true);
        }

        float fZoom = DEFAULT_ZOOM_LEVEL;

        // Called before the camera is placed, so a last-known fix can update currentMapCenter
        // first.
        locateMe();

        // Defaults to currentMapCenter, which is the device's last-known position or CENTER.
        LatLng centerMap = new LatLng(currentMapCenter.latitude, currentMapCenter.longitude);
        // use the saved camera position if one was stored
        if (m_dblSavedLatitude != 360 && m_dblSavedLongitude != 360 && m_dblSavedLatitude != 0 && m_dblSavedLongitude != 0)
        {
        	centerMap =  new LatLng(m_dblSavedLatitude, m_dblSavedLongitude);
            if (centerMap.latitude == LATITUDE_CENTER_NORTH_AMERICA && centerMap.longitude == LONGITUDE_CENTER_NORTH_AMERICA)
            {
            }
        	fZoom = m_fSavedZoomLevel;
        }
	
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(centerMap, fZoom);
        mMap.moveCamera(camera);

        // Queues the first reload START_DELAY after setup, through the same debounced message used
        // for camera moves.
        bCameraChanged = true;
        android.os.Message msg = new android.os.Message();
        msg.what = 1;
        msg.obj = MapTabFragment.this;

        MapTabFragment.handlerMapReload.removeMessages(1);
        MapTabFragment.handlerMapReload.sendMessageDelayed(msg, START_DELAY);

    }

    /**
     * Rebuilds every marker from the provider's current sites and records the refresh time; the
     * selection survives only if a site with identical coordinates comes back.
     */
    protected void populateMap(CFNSite favSite) {

        lastRefreshTime = System.currentTimeMillis();

        sites.clear();

        try {

            // The provider reference is refreshed from the factory only when one already exists.
            if(siteProvider != null)
                siteProvider = ProviderFactory.getSiteProvider();
        }
        catch (Exception e)
        {

        }
        if(siteProvider != null)
        {
            // Replaces the list cleared above with the provider's.
            sites = siteProvider.getSites();

            siteMap.clear();

            if(mMap != null)
            {
                mMap.clear();
                // An empty result clears the selection and shows a toast; the markers were already
                // removed.
                if (sites.size() == 0) {
                    selectedSite = null;
                    // toast
                    Toast toast = Toast.makeText(MobileNowApp.getInstance(), getResources().getString(R.string.no_sites_error),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    siteCacheKey = siteProvider.getCacheKey();
                    // -360 is outside any latitude, so without a prior selection nothing matches.
                    double selectedLat = -360;
                    double selectedLng = -360;
                    if (selectedSite != null) {
                        selectedLat = selectedSite.getLatitude();
                        selectedLng = selectedSite.getLongitude();
                    }
                    selectedSite = null;
                    mMap.clear();
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    // Frames are decoded once per redraw and shared by all markers.
                    Bitmap frame_black = BitmapFactory.decodeResource(
                            getResources(), R.drawable.map_icon_black);

                    Bitmap frame_red = BitmapFactory.decodeResource(
                            getResources(), R.drawable.map_icon_red);

                    Bitmap frame_orange = BitmapFactory.decodeResource(
                            getResources(), R.drawable.map_icon_orange);

                    for (CFNSite site : sites) {
                        boundsBuilder.include(new LatLng(site.getLatitude(), site
                                .getLongitude()));

                        BitmapDescriptor dr = BitmapDescriptorFactory.fromResource(R.drawable.red_pin_marker);

                        boolean isFav = ProviderFactory.getFavoriteSiteProvider().isSiteAFavorite(site);
                        // Brand logos are cached per brand, so each brand is decoded once.
                        String key = "KEY_BRAND_IMAGE" + site.getBrand();
                        Bitmap b;
                        if (BrandImageCache.getInstance().get(key) != null) {
                            b = BrandImageCache.getInstance().get(key);
                        } else {
                            b = BitmapFactory
                                    .decodeResource(
                                            getResources(),
                                            BrandImageFactory.resolveResourceId(site
                                                    .getBrand()));

                            BrandImageCache.getInstance().put(key, b);
                        }

                        // Frame priority: favorite gives red, else a deal gives orange, else
                        // black.
                        Bitmap frame = frame_black;

                        if (isFav)
                            frame = frame_red;
                        else if (site.hasDeal())
                            frame = frame_orange;

                        String price = site.getGasPriceString();

                        // Composes the frame, logo and price text into one bitmap; the red pin
                        // stays the icon if scaling returns null.
                        Bitmap bubble = BitmapUtil.drawImageOnBubble(frame, b, price,
                                false);

                        Bitmap markerImage = Bitmap.createScaledBitmap(bubble,
                                bubble.getWidth(), bubble.getHeight(), false);

                        if (markerImage != null) {

                            dr = BitmapDescriptorFactory.fromBitmap(markerImage);
                        }

                        Marker markerSite = mMap.addMarker(new MarkerOptions().position(
                                new LatLng(site.getLatitude(), site.getLongitude()))
                                .title(site.getName())
                                .snippet(site.getAddress()).draggable(false).visible(true).icon(dr));

                        // Exact coordinate match restores the selection and reopens its info
                        // window after the redraw.
                        if (selectedLat == site.getLatitude() && selectedLng == site.getLongitude()) {
                            selectedSite = site;
                            markerSite.showInfoWindow();
                        }
                        siteMap.put(markerSite, site);
                    }

                    // Fits the camera only for redraws not caused by camera movement; either way
                    // the flag is cleared for the next one.
                    if (bCameraChanged == false) {
                        if (sites.size() > 0) {
                            LatLngBounds bounds = boundsBuilder.build();

                            try {

                                // center on the provider's center for a single site or
                                // when the bounds span more than 180 degrees of longitude
                                if (sites.size() == 1 || Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) > 180) {
                                    CameraUpdate camera = CameraUpdateFactory.newLatLng(new LatLng(siteProvider.getCenterLatitude(),
                                            siteProvider.getCenterLongitude()));
                                    mMap.animateCamera(camera);
                                } else {
                                    // Zero padding fits the bounds to the map's edges.
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                            bounds, 0));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    bCameraChanged = false;
                }


            }
        }

    }


	/**
	 * Every view is filled from selectedSite rather than the marker passed in, so onMarkerClick
	 * must set selectedSite before the map asks for a window.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;
		private final View mContents;

		CustomInfoWindowAdapter() {
			mWindow = MapTabFragment.this.getLayoutInflater(null).inflate(R.layout.site_callout, null);
			mContents = MapTabFragment.this.getLayoutInflater(null).inflate(R.layout.site_callout_contents, null);
		}

	    /**
	     * A non-null window here is used for the whole info window, so the Maps API never needs
	     * getInfoContents.
	     */
	    @Override
	    public View getInfoWindow(Marker marker) {
	        render(marker, mWindow);
	        return mWindow;
	    }

	    @Override
	    public View getInfoContents(Marker marker) {
	        render(marker, mContents);
	        return mContents;
	    }

	    private void render(Marker marker, View view) {
	    	
	        int badge;
	        // Branded sites show their brand logo; others show the fuelman badge.
	        if (MapTabFragment.this.selectedSite.getIsBranded()) {
	            badge = BrandImageFactory.resolveResourceId(MapTabFragment.this.selectedSite.getBrand());
	        }
	        else {
                badge = R.drawable.fuelman;
	        }

	        ((ImageView) view.findViewById(R.id.mapCallOutBadge)).
	            setImageResource(badge);

	        
        	TextView tvSiteName = ((TextView) view.findViewById(R.id.mapCallOutSiteName));
	        TextView tvAddress = ((TextView) view.findViewById(R.id.mapCallOutAddress));
        	TextView tvCityStateZip = ((TextView) view.findViewById(R.id.mapCallOutCityStateZip));
        	
	        if(tvSiteName != null){
	        	String brand = MapTabFragment.this.selectedSite.getBrand();
	        	String name = MapTabFragment.this.selectedSite.getName();
	        	// Branded sites show the brand name as the title, others the site name.
	        	tvSiteName.setText(MapTabFragment.this.selectedSite.getIsBranded() ? brand : name);
	        }
	        if(tvAddress != null)
	        {
	        	tvAddress.setText(MapTabFragment.this.selectedSite.getAddress ());
	        }
	        if (tvCityStateZip != null)
	        {
	        	// Example: city "Tulsa", state "OK", zip "74103" gives "Tulsa, OK 74103".
	        	tvCityStateZip.setText(String.format("%s, %s %s", 
            		MapTabFragment.this.selectedSite.getCity(), MapTabFragment.this.selectedSite.getState(), 
            		MapTabFragment.this.selectedSite.getZip()));
	        }

	        boolean isFav = ProviderFactory.getFavoriteSiteProvider().isSiteAFavorite(MapTabFragment.this.selectedSite);
			// Arrow color follows the marker frame priority: red for favorites, orange for deals,
			// black otherwise.
			Bitmap frame = BitmapFactory.decodeResource(MapTabFragment.this.getResources(), R.drawable.black_map_arrow);

			if (isFav)
				frame = BitmapFactory.decodeResource(MapTabFragment.this.getResources(), R.drawable.red_map_arrow);
			else if (MapTabFragment.this.selectedSite.hasDeal())
				frame = BitmapFactory.decodeResource(MapTabFragment.this.getResources(), R.drawable.orange_map_arrow);

	        ((ImageView) view.findViewById(R.id.color_flag)).
			        setImageBitmap(frame);
	    

     	}

	}

    /**
     * Turns a map-update broadcast into a debounced reload posted on the fragment's handler.
     */
    private class updateMapReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {

            MapTabFragment.this.handler.post(new Runnable() {
                public void run() {

                        MapTabFragment.this.bCameraChanged = true;
                        final android.os.Message msg = new android.os.Message();
                        msg.what = 1;
                        msg.obj = MapTabFragment.this;

                        MapTabFragment.handlerMapReload.removeMessages(1);
                        MapTabFragment.handlerMapReload.sendMessageDelayed(msg, TOUCH_DELAY);


                }
            });
        }
    }

    /**
     * Redraws from the provider's current sites once an update succeeds.
     */
    private class SiteDataUpdateSuccessBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {

            MapTabFragment.this.handler.post(new Runnable() {
                public void run() {
                    populateMap(null);
                }
            });
        }
    }

    /**
     * A failed update re-queues a reload after TOUCH_DELAY.
     */
    private class SiteDataUpdateFailureBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            MapTabFragment.this.handler.post(new Runnable() {
                public void run() {
                        scheduleMapReload();
                }
            });
        }
    }

/**
 * Event Handlers
 */



	@Override
	public void onLocationChanged(Location loc) {
	    // Passes the fix on to the map so its my-location dot moves.
	    if (mLocationListener != null)
	       mLocationListener.onLocationChanged(loc);

        // Only one fix is wanted per locateMe, so updates stop after the first.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
	    // The map hands over its listener here; the last-known fix is replayed at once so the dot
	    // shows without waiting for a new update.
	    mLocationListener = listener;
	    if (currentLoc != null)
	    {
	       mLocationListener.onLocationChanged(currentLoc);
	    }
	}

	@Override
	public void deactivate() {
		// Afterwards fixes are no longer forwarded to the map.
		mLocationListener = null;		
	}

    @Override
    public void onCameraChange(CameraPosition position) {
        // Same debounce as scheduleMapReload: a drag queues one reload TOUCH_DELAY after the
        // camera last changed.
        bCameraChanged = true;
        android.os.Message msg = new android.os.Message();
        msg.what = 1;
        msg.obj = MapTabFragment.this;

        MapTabFragment.handlerMapReload.removeMessages(1);
        MapTabFragment.handlerMapReload.sendMessageDelayed(msg, TOUCH_DELAY);
    }  

    /**
     * Ends the pending location request; GPSTimer calls it when the GPS timeout runs out.
     */
    public void gpsStopListening()
    {
        if (mLocationManager != null)
           mLocationManager.removeUpdates(this);
    }

    /**
     * Takes the first last-known fix any provider has and centers on it, attaches this fragment as
     * the map's location source, then asks the best enabled provider for one new fix. GPS requests
     * are cut off after 15 seconds, and any exception resets center and zoom to the defaults and
     * shows a toast.
     */
    private void locateMe() {

        try {
            if (myCriteria == null)
            {
                myCriteria = new Criteria();
                // Fine accuracy and no cost decide which provider getBestProvider picks.
                myCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                myCriteria.setCostAllowed(false);
            }

            if (mLocationManager == null)
                mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            if (mLocationManager != null)
            {
                Location loc = null;
                List<String> matchingProviders = mLocationManager.getAllProviders();

                // take the first last-known location any provider has
                for (String provider: matchingProviders) {
                    loc = mLocationManager.getLastKnownLocation(provider);
                    if (loc != null)
                    {
                        break;
                    }
                }
                currentLoc = loc;

                if (loc != null)
                {
            	currentMapCenter = new LatLng(loc.getLatitude(), loc.getLongitude());
                // The provider gets the same position used to center the map.
                siteProvider.setCurrentLocation(currentMapCenter);
                }

                mMap.setLocationSource(this);
                mMap.setMyLocationEnabled(true);

                // true limits the choice to enabled providers; null means none is available and no
                // update is requested.
                String strProvider = mLocationManager.getBestProvider(myCriteria, true);
                if (strProvider != null)
                {
                    // stop listening for GPS after 15 seconds
                    if (strProvider.compareTo(LocationManager.GPS_PROVIDER) == 0)
                    {
                        gpsTimeoutHandler = new Handler();
                        gpsTimeoutHandler.postDelayed(new GPSTimer(), 15000);
                    }
                    // A null looper means the callback comes on the calling thread's looper.
                    mLocationManager.requestSingleUpdate(strProvider, this, null);
                }
            }
        } catch (Exception e) {
        	currentMapCenter = CENTER;
        	currentMapZoomLevel = DEFAULT_ZOOM_LEVEL;
			
			Context context = getActivity().getApplicationContext();
			CharSequence text = "Error occurred trying to Locate the device. Please search of the inital location.";
			
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
        }
    }

    /**
     * Posted 15 seconds after a GPS request to stop it even if no fix arrives.
     */
    class GPSTimer implements Runnable {
        public void run()
        {
            gpsStopListening();
        }
    }

    /**
     * Opens the detail screen for the site behind the tapped window, passing the site as an intent
     * extra.
     */
    @Override
    public void onInfoWindowClick(Marker markerSite) {

        selectedSite = siteMap.get(markerSite);
        Intent siteDetail = new Intent(MapTabFragment.this.getActivity().getApplicationContext(), PoiDetailActivity.class);

        siteDetail.putExtra("FUELMAN_KEY_POI_DETAIL", selectedSite);

        startActivity(siteDetail);
    }

    @Override
    public boolean onMarkerClick(Marker markerSite) {
        selectedSite = siteMap.get(markerSite);
        // Returning false keeps the map's default behavior of centering on the marker and opening
        // its info window, which the adapter then fills from the site just selected.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Clearing the selection also hides the soft keyboard raised by the search fragment.
        selectedSite = null;
        Util.hideKeySoftInput(this.getActivity());
    }

    /**
     * Copies the camera into the saved fields and writes them to the app's private preferences;
     * exceptions are only printed.
     */
    void SaveMap(){
        try {
        if (mMap != null)
        {
            CameraPosition cam = mMap.getCameraPosition();
            m_fSavedZoomLevel = cam.zoom;
            m_fSavedTilt = cam.tilt;
            m_fSavedBearing = cam.bearing;
            m_dblSavedLatitude = cam.target.latitude;
            m_dblSavedLongitude = cam.target.longitude;
   		   

            
            if (this.getActivity().getApplicationContext() != null){
            prefs = this.getActivity().getApplicationContext().getSharedPreferences(
  			       	APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
  			       	SharedPreferences.Editor editor = prefs.edit();
  			        editor.putFloat("ZoomLevel", m_fSavedZoomLevel);
  			        editor.putFloat("Tilt", m_fSavedTilt);
  			        editor.putFloat("Bearing", m_fSavedBearing);
  			        // Coordinates are stored as floats, so they come back rounded to float
  			        // precision.
  			        editor.putFloat("Latitude", (float)m_dblSavedLatitude);
  			        editor.putFloat("Longitude", (float)m_dblSavedLongitude);
  			        editor.commit();
            	}
        }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

  }
  
  	/**
  	 * Loads the saved camera; missing coordinates default to 360, which setUpMap treats as no
  	 * saved position.
  	 */
  	void RestoreMap(){
  		if (this.getActivity().getApplicationContext() != null){
  			prefs = this.getActivity().getApplicationContext().getSharedPreferences(
  		       	APPLICATION_PREFERENCES_NAME, Context.MODE_PRIVATE);
  			m_fSavedZoomLevel = prefs.getFloat("ZoomLevel", DEFAULT_ZOOM_LEVEL);
  			m_fSavedTilt = prefs.getFloat("Tilt", 0);
  			m_fSavedBearing = prefs.getFloat("Bearing", 0);
  		   
  			m_dblSavedLatitude = prefs.getFloat("Latitude", 360);
  			m_dblSavedLongitude = prefs.getFloat("Longitude", 360);
  		}
  	}
}
