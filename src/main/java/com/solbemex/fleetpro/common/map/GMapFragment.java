/*
 * Shows the team's latest positions as avatar markers on a Google map, with a horizontal gallery
 * of members under it. A refresh starts in getLastJobEvent, which requests each user's latest task
 * event; its listener stores the events and calls getLastLocation. That listener stores the GPS
 * list, redraws markers in parseLocation and queues missing avatars in downLoadUserIcon, and
 * OnDownloadFinished redraws once those arrive. The static eventsList and gpsList are shared with
 * the info-window adapter, which looks users up by the id kept in each marker's snippet. The map
 * only exists after onResume has obtained it, and drawing is skipped until then.
 */
package com.solbemex.fleetpro.common.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.tasks.model.Gps;
import com.solbemex.fleetpro.common.tasks.model.TaskEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEvent;
import com.solbemex.fleetpro.common.tasks.model.TaskUserEventList;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.tasks.model.UserGps;
import com.solbemex.fleetpro.common.tasks.model.UserLatestLocationList;
import com.solbemex.fleetpro.common.tasks.model.UserList;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.fleetpro.common.type.NetworkProListener;
import com.solbemex.fleetpro.common.util.BitmapUtil;
import com.solbemex.fleetpro.common.util.TimeUtil;
import com.solbemex.fleetpro.common.util.Util;
import com.solbemex.fleetpro.common.util.image.ImageDownloadManager;
import com.solbemex.fleetpro.common.util.image.ImageMultiDownloadTask;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class GMapFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
		ImageMultiDownloadTask.DownloadListener {
	public static final String KEY_FROM_GROUP = "KEY_MAP_FROM_GROUP";
	/**
	 * Request code for AccountListActivity, matched in onActivityResult so only that activity's
	 * result moves the focus.
	 */
	static final int USER_LIST_REQUEST = 10001;
	static final int VIEW_ALL_ZOOM_LEVEL = 3;
	static final int VIEW_SINGLE_ZOOM_LEVEL = 10;

	/**
	 * Static, so it is shared by every instance; seeded from the cache in onCreateView, replaced
	 * by the events listener, and read by showAllPTN and the info window.
	 */
	static List<TaskUserEvent> eventsList;

	/**
	 * Static and set only by the GPS listener; parseLocation draws from it, and showPopupWindow
	 * and the info window look users up in it.
	 */
	static List<UserGps> gpsList;
	/**
	 * Set for the main menu's team list entry: the list opens over the map once its data arrived.
	 */
	public boolean openListOnData;
	boolean isEnableSatelliteStyle;
	private GoogleMap mMap;
	/**
	 * The single marker that showPopupWindow moves between users; parseLocation resets it to null
	 * after clearing the map so a removed marker is never reused.
	 */
	private Marker mCurrentMarker;
	/**
	 * Runnables posted here run on the looper of the thread that created the fragment.
	 */
	private Handler handler = new Handler();
	private ImageAdapter peopleListAdapter;
	private UiSettings mUiSettings;
	/**
	 * Box around every drawn position, built by parseLocation and reused by showAllPTN; it stays
	 * null until a pass with more than one GPS entry builds it.
	 */
	private LatLngBounds gloableBounds;
	private SupportMapFragment fragment;
	static final int MENU_VIEW_ALL_ID = 0;

	static final int MENU_REFRESH_ID = 1;

	public static GMapFragment newInstance() {
		GMapFragment frag = new GMapFragment();
		return frag;
	}

	/**
	 * The listener is stored before the fragment is attached, so it is in place for any callbacks.
	 */
	public static GMapFragment newInstance(FragmentListener lis) {
		GMapFragment frag = new GMapFragment();
		frag.setFragmentListener(lis);
		return frag;
	}

	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.googlemap, container, false);

		// Cached statuses fill eventsList, so the info window can show a status before the network
		// reply arrives.
		TaskUserEventList obj = MemberManager.getInstance()
				.loadUserStatusList();
		eventsList = obj.getList();
		Gallery peopleList = (Gallery) findViewById(R.id.peoplelist);
		peopleListAdapter = new ImageAdapter();
		peopleList.setAdapter(peopleListAdapter);
		peopleList.setOnItemClickListener(this);

		// Centres the selection on the middle child when the gallery already has children, and
		// otherwise starts at the first member.
		if (eventsList != null && eventsList.size() > 0) {
			if (peopleList.getChildCount() > 0) {
				peopleList.setSelection(peopleList.getChildCount() / 2);
			} else {
				peopleList.setSelection(0);
			}
		}
		Vector<String> selectMembers = new Vector<String>();
		Vector<Member> members = MemberManager.getInstance().getMembers();

		int size = members.size();
		for (int i = 0; i < size; i++) {
			selectMembers.add(members.get(i).getUserId());
		}
		ImageView myLocation = (ImageView) findViewById(R.id.btn_mylocation);
		// Zooms to level 15 on the device's own fix; it does nothing until the map exists and a
		// fix is known.
		myLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMap != null) {
					Location location = mMap.getMyLocation();
					if (location != null) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(location.getLatitude(), location
										.getLongitude()), 15.0f));
					}
				}
			}
		});

		// Starts the network refresh chain, which keeps a waiting dialog up until the GPS reply
		// ends it.
		getLastJobEvent();
		setHasOptionsMenu(true);
		FlurryLog.addLog("VIEW_TEAM_MAP");
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child fragment manager nests the map inside this fragment; the GoogleMap itself is
		// fetched later in onResume.
		FragmentManager fm = getChildFragmentManager();
		fragment = SupportMapFragment.newInstance();
		fm.beginTransaction().replace(R.id.teamchat_map, fragment).commit();
	}

	/**
	 * getMap can return null while the map is not ready; mMap then stays null, the next onResume
	 * tries again, and parseLocation returns early meanwhile.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = fragment.getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Wires the info-window adapter and click handlers; the marker-click handler and the
	 * my-location layer are set only when UiSettings is returned.
	 */
	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnInfoWindowClickListener(this);
		mUiSettings = mMap.getUiSettings();
		if (mUiSettings != null) {
			mUiSettings.setCompassEnabled(true);
			mMap.setMyLocationEnabled(true);
			mMap.setOnMarkerClickListener(this);
			mUiSettings.setMyLocationButtonEnabled(true);
			mUiSettings.setScrollGesturesEnabled(true);
			mUiSettings.setZoomGesturesEnabled(true);
			mUiSettings.setTiltGesturesEnabled(true);
			mUiSettings.setRotateGesturesEnabled(true);
		}

	}

	public void showPopupError() {
		Toast.makeText(this.getActivity(), R.string.only_one_position,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map must be obtained first because parseLocation returns while mMap is null; the
		// redraw uses the gpsList kept from an earlier reply.
		setUpMapIfNeeded();
		parseLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.maps_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The summary item fits all positions, refresh reruns the request chain and the list item
		// opens AccountListActivity; any other id returns false so other handlers can take it.
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.id.action_summary) {
			showAllPTN();
		} else if (itemId == R.id.action_maps_refresh) {
			getLastJobEvent();
		} else if (itemId == R.id.action_list) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AccountListActivity.class);
			startActivityForResult(intent, USER_LIST_REQUEST);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == USER_LIST_REQUEST && resultCode == Activity.RESULT_OK) {
			// AccountListActivity returns a gallery index under "ret"; a missing extra gives 0,
			// the first member.
			int select = data.getIntExtra("ret", 0);
			focusSelectedUser(select);
		}
	}

	/**
	 * The case is picked by the size of eventsList, but the multi-user camera uses gloableBounds
	 * built from gpsList. One event with a location zooms to level 10 on it; with more events the
	 * camera fits the stored bounds with 100 pixels of padding, and nothing happens while the
	 * bounds are still null.
	 */
	void showAllPTN() {
		if (eventsList == null) {
			return;
		}
		if (eventsList.size() == 1 && eventsList.get(0).getLocation() != null) {
			Gps g = eventsList.get(0).getLocation();
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(
					g.getLatitude(), g.getLongitude()), VIEW_SINGLE_ZOOM_LEVEL);
			mMap.animateCamera(cu);
		} else if (eventsList.size() > 0) {
			try {
				if (gloableBounds != null) {
					// A span over 180 degrees of longitude, e.g. northeast 170 and southwest -170
					// giving 340, falls back to zooming on the first event's position.
					if ((Math.abs(gloableBounds.northeast.longitude
							- gloableBounds.southwest.longitude) > 180.0)) {
						Gps g = eventsList.get(0).getLocation();
						if (g != null) {
							CameraUpdate cu = CameraUpdateFactory
									.newLatLngZoom(
											new LatLng(g.getLatitude(), g
													.getLongitude()),
											VIEW_SINGLE_ZOOM_LEVEL);
							mMap.animateCamera(cu);
						}
					} else {
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
								gloableBounds, 100);
						mMap.animateCamera(cu);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing for an unknown member, and shows a toast with the member's name when no GPS
	 * entry or position exists. Otherwise it draws the avatar, or the default icon, onto the
	 * marker frame with the first name at scale 0.8, moves the shared marker there and zooms to
	 * level 10.
	 */
	synchronized private void showPopupWindow(long userId) {
		Member user_Info = MemberManager.getInstance().getMember(
				String.valueOf(userId));
		if (user_Info != null) {
			UserGps userGps = MemberManager.getUserGps(gpsList, userId);
			if (userGps != null && userGps.getGps() != null) {
				Gps g = userGps.getGps();
				BitmapDescriptor icon = BitmapDescriptorFactory
						.fromResource(R.drawable.red_pin_marker);
				Bitmap bubble = BitmapFactory.decodeResource(getResources(),
						R.drawable.team_map_person_marker);
				Bitmap ic = user_Info.getIcon();
				if (ic == null) {
					ic = BitmapFactory.decodeResource(getResources(),
							R.drawable.defult_icon);
				}
				bubble = BitmapUtil.drawImageOnBubble(bubble, ic,
						user_Info.getFirstName(), true, 0.8f);
				if (bubble != null) {
					icon = BitmapDescriptorFactory.fromBitmap(bubble);
				}
				// Reuses the one focus marker instead of adding another on every selection.
				if (mCurrentMarker != null) {
					mCurrentMarker.setPosition(new LatLng(g.getLatitude(), g
							.getLongitude()));
					mCurrentMarker.setTitle(user_Info.getFirstName());
					mCurrentMarker.setIcon(icon);
					// The snippet carries the user id as text; onInfoWindowClick and the
					// info-window adapter parse it back with Long.valueOf.
					mCurrentMarker.setSnippet("" + userId);
					mCurrentMarker.showInfoWindow();
				} else {
					mCurrentMarker = mMap.addMarker(new MarkerOptions()
							.position(
									new LatLng(g.getLatitude(), g
											.getLongitude()))
							.title(user_Info.getFirstName()).snippet("" + userId)
							.draggable(false).visible(true).icon(icon));
					mCurrentMarker.showInfoWindow();
				}

				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(
						g.getLatitude(), g.getLongitude()),
						VIEW_SINGLE_ZOOM_LEVEL);
				mMap.animateCamera(cu);
			} else {
				showToast(
						getString(R.string.no_location) + " "
								+ user_Info.getName(), Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FlurryLog.addLog("ACTION_CHAT_MAP", "TYPE", "CLICK_ICON");
		// focus on the selected user
		focusSelectedUser(position);
	}

	void focusSelectedUser(int position) {
		// The adapter returns -1 for an index past its list, e.g. index 5 with five members, and
		// then neither the marker nor the gallery changes.
		long clickID = peopleListAdapter.getUserId(position);
		FlurryLog.addLog("ACTION_TEAM_MAP_USER_ICON");

		if (clickID != -1) {
			showPopupWindow(clickID);
			Gallery gallery = (Gallery) findViewById(R.id.peoplelist);
			// The selection is animated so the gallery scrolls to the member focused from the list
			// activity as well as from a tap.
			gallery.setSelection(position, true);
		}
	}

	public boolean onMarkerClick(Marker marker) {
		// The tapped marker stays with its own member; showPopupWindow keeps its own marker.
		// Returning false lets the map run its default handling: centre on the marker and open
		// its info window.
		FlurryLog.addLog("ACTION_TEAM_MAP_MAP_ICON");
		return false;
	}

	/**
	 * The ids come from the cached user list; with no users it closes any open dialog and stops.
	 * The non-cancelable waiting dialog shown here is closed by the GPS listener or by either
	 * listener's failure path.
	 */
	public void getLastJobEvent() {
		UserList userList = MemberManager.getInstance().loadUserList();
		if (userList == null || userList.getList() == null
				|| userList.getList().size() == 0) {
			Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_ERROR
					+ "no user list data.");
			dismissDialog();
			return;
		}
		ArrayList<Long> userIds = new ArrayList<Long>();
		for (User u : userList.getList()) {
			userIds.add(Long.valueOf(u.getId()));
		}
		showProgressDialog(R.string.waiting, false);
		Proxyer.getInstance().getLastTaskEvent(getLastJobEventListener, userIds);
	}

	/**
	 * The company's users arrived: the gallery shows them and the refresh chain runs.
	 */
	public void onUsersSynced() {
		// The adapter copies the member list again before the gallery redraws, then the positions
		// are fetched again.
		peopleListAdapter.notifyDataSetChanged();
		getLastJobEvent();
	}

	/**
	 * Collects the ids the same way as getLastJobEvent but shows no dialog, since it runs while
	 * that call's dialog is still open.
	 */
	public void getLastLocation() {
		UserList userList = MemberManager.getInstance().loadUserList();
		if (userList == null || userList.getList() == null
				|| userList.getList().size() == 0) {
			Log.v(MobileNowApp.TAG_LOG, MobileNowApp.TAG_ERROR
					+ "no user list data.");
			dismissDialog();
			return;
		}

		ArrayList<Long> userIds = new ArrayList<Long>();
		for (User u : userList.getList()) {
			userIds.add(Long.valueOf(u.getId()));
		}

		Proxyer.getInstance().getLastLocation(getLastUserGpsListener, userIds);
	}

	private void downLoadUserIcon() {
		TaskUserEventList eventList = MemberManager.getInstance()
				.loadUserStatusList();
		// Reloads eventsList from the cache, which the events listener has just written.
		eventsList = eventList.getList();
		if (eventsList == null || eventsList.size() == 0) {
			return;
		}
		UserList userList = MemberManager.getInstance().loadUserList();
		if (userList == null || userList.getList() == null
				|| userList.getList().size() == 0) {
			return;
		}
		// The two vectors are index-aligned: entry i of paths is where the image from entry i of
		// urls is stored.
		final Vector<String> urls = new Vector<String>();
		final Vector<String> paths = new Vector<String>();
		for (int i = 0; i < eventsList.size(); i++) {
			long id = eventsList.get(i).getUserId();
			Member item = MemberManager.getInstance().getMember(String.valueOf(id));
			// Only members who appear in an event and still lack a bitmap are queued.
			if (item != null && item.getIcon() == null)
			{
				urls.add(item.getImageUrl());
				paths.add(item.getIconPath());
			}
		}
		// The download task is created and started from the handler's thread rather than from the
		// network callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageMultiDownloadTask task = new ImageMultiDownloadTask(
						GMapFragment.this);
				task.execute(urls, paths);
			}
		});
	}

	/**
	 * Redraws every member who has a position and then moves the camera; the work is posted to the
	 * handler, so it runs after the current callback returns.
	 */
	public void parseLocation() {

		if (mMap == null || gpsList == null || gpsList.size() == 0) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Each pass redraws every marker, so the previous pass's markers go first.
					mMap.clear();
					mCurrentMarker = null;
					// The frame is decoded once per pass and shared by every bubble drawn in it.
					Bitmap frame = BitmapFactory.decodeResource(
							getResources(), R.drawable.team_map_person_marker);
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					int gpsSize = gpsList.size();
					for (int i = 0; i < gpsSize; i++) {
						UserGps userGps = gpsList.get(i);
						Gps g = userGps.getGps();
						if (g != null) {
							BitmapDescriptor icon = BitmapDescriptorFactory
									.fromResource(R.drawable.red_pin_marker);
							Member user_Info = MemberManager.getInstance()
									.getMember(String.valueOf(userGps.getUserId()));
							Bitmap ic = null;
							if (user_Info != null)
								ic = user_Info.getIcon();
							if (ic == null) {
								ic = BitmapFactory.decodeResource(
										getResources(), R.drawable.defult_icon);
							}
							// A member not found in MemberManager gets the default icon and a null
							// name.
							Bitmap bubble = BitmapUtil.drawImageOnBubble(frame, ic,
									user_Info != null ? user_Info.getFirstName() : null, true, 0.8f);
							if (bubble != null) {
								icon = BitmapDescriptorFactory
										.fromBitmap(bubble);
							}
							// These markers have no title; the snippet holds the user id that the
							// info window and the phone call read.
							mMap.addMarker(new MarkerOptions()
									.position(
											new LatLng(g.getLatitude(), g
													.getLongitude()))
									.snippet(userGps.getUserId() + "")
									.draggable(false).visible(true)
									.icon(icon));

							// Only drawn positions enter the bounds; when no entry has a position,
							// build() throws and the catch below leaves the map with no markers.
							builder.include(new LatLng(g.getLatitude(), g
									.getLongitude()));
						}
					}
					// The single case counts list entries, not drawn markers, so two entries with
					// only one position take the bounds branch.
					if (gpsList.size() == 1 && gpsList.get(0).getGps() != null) {
						Gps g = gpsList.get(0).getGps();
						CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
								new LatLng(g.getLatitude(), g.getLongitude()),
								VIEW_SINGLE_ZOOM_LEVEL);
						mMap.animateCamera(cu);
					} else if (gpsList.size() > 0) {
						// Kept for showAllPTN, which fits the same box later.
						gloableBounds = builder.build();
						if ((Math.abs(gloableBounds.northeast.longitude
								- gloableBounds.southwest.longitude) > 180.0)) {
							Gps g = gpsList.get(0).getGps();
							if (g != null) {
								CameraUpdate cu = CameraUpdateFactory
										.newLatLngZoom(
												new LatLng(g.getLatitude(), g
														.getLongitude()),
												VIEW_SINGLE_ZOOM_LEVEL);
								mMap.animateCamera(cu);
							}
						} else {
							CameraUpdate cu = CameraUpdateFactory
									.newLatLngBounds(gloableBounds, 100);
							mMap.animateCamera(cu);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {
		// Every marker here carries a numeric id snippet; the member's PTN is dialled only when it
		// passes Util.isPhoneNumberValid, and otherwise the click does nothing.
		long userID = Long.valueOf(arg0.getSnippet());
		Member user_Info = MemberManager.getInstance().getMember(
				String.valueOf(userID));
		String PTN = null;
		if (user_Info != null) {
			PTN = user_Info.getPTN();
		}
		if (PTN != null && Util.isPhoneNumberValid(PTN)) {
			Util.makePhoneCall(PTN);
		}

	}

	/**
	 * One inflated view serves every marker and is refilled by render before each display. Because
	 * getInfoWindow returns it, the map uses it as the whole window.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mPopupWindow;

		CustomInfoWindowAdapter() {
			mPopupWindow = Util.inflate(R.layout.infowindow);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker);
			return mPopupWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker);
			return mPopupWindow;
		}

		private void render(Marker marker) {
			long userID = Long.valueOf(marker.getSnippet());
			// The status comes from eventsList and the position from gpsList, both looked up by
			// the snippet id.
			TaskUserEvent event = MemberManager.getLocationEvent(eventsList,
					userID);
			UserGps userGps = MemberManager.getUserGps(gpsList, userID);
			Gps g = userGps.getGps();
			if (g != null) {
				TextView mName = ((TextView) mPopupWindow
						.findViewById(R.id.name));
				ImageView mStatusIcon = ((ImageView) mPopupWindow
						.findViewById(R.id.status_icon));
				TextView mStatus = ((TextView) mPopupWindow
						.findViewById(R.id.status));
				TextView mDate = ((TextView) mPopupWindow
						.findViewById(R.id.date));
				Member user_Info = MemberManager.getInstance().getMember(
						String.valueOf(userID));
				Bitmap ic = null;
				if (user_Info != null)
					ic = user_Info.getIcon();
				// The photo comes from the cached bitmap, else an asynchronous download into the
				// view and icon path, else a blue filler image.
				if (ic != null) {
					((ImageView) mPopupWindow.findViewById(R.id.photo))
							.setBackgroundColor(0);
					((ImageView) mPopupWindow.findViewById(R.id.photo))
							.setImageBitmap(ic);
				} else if (user_Info != null && user_Info.getImageUrl() != null) {
					((ImageView) mPopupWindow.findViewById(R.id.photo))
							.setBackgroundColor(0);
					ImageDownloadManager.getInstance().download(
							user_Info.getImageUrl(),
							((ImageView) mPopupWindow.findViewById(R.id.photo)),
							user_Info.getIconPath(),
									false);
				} else {
					((ImageView) mPopupWindow.findViewById(R.id.photo))
							.setBackgroundColor(getResources().getColor(
									R.color.contact_blue));
					((ImageView) mPopupWindow.findViewById(R.id.photo))
							.setImageResource(R.drawable.no_profile_image_filler);
				}

				mName.setText(user_Info != null ? user_Info.getName() : null);
				// The date shown is the time of the GPS fix, not of the task event.
				mDate.setText(TimeUtil.getDateFormat(g.getGpsTime()));
				// Without an event for the user the status reads unknown and its icon is hidden.
				if (event != null) {
					mStatus.setText(TaskEvent.getString(event.getEvent()));
					mStatusIcon.setVisibility(View.VISIBLE);
					mStatusIcon.setImageResource(TaskEvent.getStatusResID(event
							.getEvent()));
				} else {
					mStatus.setText(R.string.unknown);
					mStatusIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * View holder kept in each gallery cell's tag, so a reused cell needs no lookups.
	 */
	class ImageObj {
		ImageView peopleIcon;
		TextView peopleName;
	}

	// The adapter to display people's icon in the gallery
	class ImageAdapter extends BaseAdapter {

		/**
		 * A copy of the members, so later changes in MemberManager reach the gallery only through
		 * notifyDataSetChanged.
		 */
		Vector<Member> userList;

		public ImageAdapter() {
			populateData();
		}

		/**
		 * Valid only for indexes below the list size; others return -1, which focusSelectedUser
		 * treats as no user.
		 */
		public long getUserId(int index) {
			if (userList != null && userList.size() >= index + 1) {
				return userList.get(index).getUserLongID();
			} else {
				return -1;
			}
		}

		private void populateData() {

			Vector<Member> vct = MemberManager.getInstance().getMembers();
			if (vct != null) {
				userList = new Vector<Member>(vct);
			} else {
				userList = new Vector<Member>();
			}
		}

		public int getCount() {
			return userList != null ? userList.size() : 0;
		}

		@Override
		public void notifyDataSetChanged() {
			populateData();

			super.notifyDataSetChanged();

		}

		/**
		 * Item and id lookups are unused here; clicks map a position to a user through getUserId
		 * instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Cells are recycled through convertView, and the holder in its tag supplies the icon and
		 * name views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageObj obj;
			if (convertView == null) {
				obj = new ImageObj();
				convertView = View.inflate(getActivity(),
						R.layout.peopleitem_map, null);
				obj.peopleIcon = (ImageView) convertView
						.findViewById(R.id.peopleicon);
				obj.peopleName = (TextView) convertView
						.findViewById(R.id.peoplename);
				convertView.setTag(obj);
			} else {
				obj = (ImageObj) convertView.getTag();

			}
			Member userInfo = userList.get(position);
			Bitmap ic = null;
			if (userInfo != null)
				ic = userInfo.getIcon();
			if (ic != null) {
				obj.peopleIcon.setBackgroundColor(0);
				obj.peopleIcon.setImageBitmap(ic);
			} else if (userInfo.getImageUrl() != null) {
				obj.peopleIcon.setBackgroundColor(0);
				ImageDownloadManager.getInstance().download(
						userInfo.getImageUrl(), obj.peopleIcon,userInfo.getIconPath(), false);
			} else {
				obj.peopleIcon.setBackgroundColor(getResources().getColor(
						R.color.contact_blue));
				obj.peopleIcon
						.setImageResource(R.drawable.no_profile_image_filler);

			}
			obj.peopleIcon.setAdjustViewBounds(true);
			obj.peopleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The label falls back from the first name to the full name and then to the account.
			String name = userInfo.getFirstName();
			if (name == null || name.length() == 0) {
				if (userInfo.getName() != null
						&& userInfo.getName().length() != 0) {
					obj.peopleName.setText(userInfo.getName());
				} else {
					obj.peopleName.setText(userInfo.getAccount());
				}
			} else {
				obj.peopleName.setText(name);
			}
			return convertView;
		}
	}

	/**
	 * Handles the task-event reply: stores the statuses when success is true, otherwise shows the
	 * server's message or a generic one. After server errors, null lists and parse exceptions it
	 * still calls getLastLocation, so positions refresh without statuses; only a network failure
	 * ends the chain here.
	 */
	RequestManager.RequestListener getLastJobEventListener = new NetworkProListener() {

		@Override
		public void onSuccessed(String jsonStr) {
			try {
				JSONObject jObj = new JSONObject(jsonStr);
				JSONObject resultObj = jObj.getJSONObject("result");
				boolean result = resultObj.getBoolean("success");
				if (result) {
					TaskUserEventList userStatusList = TaskUserEventList
							.fromJson(resultObj.getJSONArray("eventList")
									.toString());
					if (userStatusList == null) {
						getLastLocation();
						return;
					}
					MemberManager.getInstance().storeUserStatusList(
							userStatusList);
					eventsList = userStatusList.getList();
				} else {
					String message;
					if (resultObj.has("error")) {
						JSONObject errorObj = resultObj.getJSONObject("error");
						message = errorObj.getString("message");
					} else {
						message = getResources().getString(
								R.string.serviceErrorGenericMsg);
					}
					showDialog(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			getLastLocation();
		}

		@Override
		public void onFailed(String error) {
			dismissDialog();
			showDialog(error);
		}
	};

	/**
	 * Handles the GPS reply: stores the list, redraws markers and queues missing avatars. The
	 * dialog is closed on every path, including server errors and parse exceptions.
	 */
	RequestManager.RequestListener getLastUserGpsListener = new NetworkProListener() {

		@Override
		public void onSuccessed(String jsonStr) {
			try {
				JSONObject jObj = new JSONObject(jsonStr);
				JSONObject resultObj = jObj.getJSONObject("result");
				boolean result = resultObj.getBoolean("success");
				if (result) {
					// This local shadows the static field, so the static is assigned through the
					// class name below.
					UserLatestLocationList gpsList = UserLatestLocationList
							.fromJson(resultObj.getJSONArray("userGpsList")
									.toString());
					if (gpsList == null) {
						dismissDialog();
						return;
					}
					MemberManager.getInstance().storeUserLocationList(gpsList);
					GMapFragment.gpsList = gpsList.getList();
					parseLocation();
					downLoadUserIcon();
					// The flag is cleared before posting so the list opens only once; isAdded
					// guards against the fragment having left its activity before the posted run.
					if (openListOnData) {
						openListOnData = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (isAdded()) {
									startActivityForResult(new Intent(getActivity(), AccountListActivity.class), USER_LIST_REQUEST);
								}
							}
						});
					}
				} else {
					String message;
					if (resultObj.has("error")) {
						JSONObject errorObj = resultObj.getJSONObject("error");
						message = errorObj.getString("message");
					} else {
						message = getResources().getString(
								R.string.serviceErrorGenericMsg);
					}
					showDialog(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dismissDialog();
		}

		@Override
		public void onFailed(String error) {
			dismissDialog();
			showDialog(error);
		}
	};

	/**
	 * Redraws after avatars arrive so bubbles show them; skipped when the fragment is not visible,
	 * as onResume redraws later.
	 */
	@Override
	public void OnDownloadFinished() {
		if (isVisible()) {
			parseLocation();
		}
	}

}
