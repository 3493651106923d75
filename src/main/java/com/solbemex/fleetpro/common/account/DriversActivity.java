/*
 * Shows the signed-in account's drivers, lets the user narrow them by fleet and by search text,
 * and resets a driver's ID on request. The customer list arrives as JSON in the launching intent
 * or in saved state, and a spinner built from it chooses which drivers sit in currentDriverList.
 * The search box and the reset flow both work on that shared list. A reset first confirms, then
 * may detour through AccountLoginActivity, then calls Proxyer. resetDriverIdHandler parses the
 * reply and, on success, patches the listed drivers with their new pins.
 */
package com.solbemex.fleetpro.common.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.Customer;
import com.solbemex.fleetpro.common.account.model.CustomerList;
import com.solbemex.fleetpro.common.account.model.Driver;
import com.solbemex.fleetpro.common.account.model.DriverList;
import com.solbemex.fleetpro.common.account.model.KeyValuePairParser;
import com.solbemex.fleetpro.common.account.ui.DriverListAdapter;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.type.BaseListActivity;
import com.solbemex.fleetpro.common.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DriversActivity extends BaseListActivity {
	public static final String ID_ALL_FLEET = "All Fleet";
	private static final String KEY_STORE_CUSTOMER_INFO = "KEY_STORE_CUSTOMER_INFO";
	/**
	 * Kept so onSaveInstanceState can write it back out as JSON.
	 */
	private CustomerList customerlist=null;
	public Spinner fleetspinner;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	private EditText inputSearch;
	/**
	 * Reused buffer for search results; it is cleared and refilled on every keystroke and handed
	 * straight to the list adapter.
	 */
	private ArrayList<Driver> driverlist_filter=new ArrayList<Driver>();
	/**
	 * The drivers for the current spinner choice; search filtering and the list refresh after a
	 * reset both read it.
	 */
	private List<Driver> currentDriverList;
	/**
	 * Remembered when a reset is confirmed so the reset can resume after a login round trip.
	 */
	private Driver currentDriver;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_drivers);
		fleetspinner= (Spinner) findViewById(R.id.fleetspinner);

		Button reset = (Button)findViewById(R.id.reset_placeholder);
		// Both branches hide the reset placeholder; GONE also frees its layout space, while
		// INVISIBLE keeps it.
		if(MobileNowAccountManager.getInstance().isDisableResetDriverId()){
			reset.setVisibility(View.GONE);
		}else{
			reset.setVisibility(View.INVISIBLE);
		}
		Bundle extras = getIntent().getExtras();
		// Intent data takes priority over saved state, so relaunching with fresh extras replaces
		// any earlier snapshot.
		if(extras != null && extras.getString("KEY_CUSTOMER_INFO")!=null){
			customerlist = CustomerList.fromJson(extras.getString("KEY_CUSTOMER_INFO"));
			initCustomerList(customerlist);
			populate(customerlist.getDrivers());
		}else if(savedInstanceState!=null&&savedInstanceState.getString(KEY_STORE_CUSTOMER_INFO)!=null){
			customerlist=CustomerList.fromJson(savedInstanceState.getString(KEY_STORE_CUSTOMER_INFO));		
			initCustomerList(customerlist);
			populate(customerlist.getDrivers());
		}
		InitSearch();
		Util.setUpActionBar(this);

		FlurryLog.addLog("VIEW_ACCOUNT_LOGIN");
	}

	/**
	 * Builds the fleet spinner with a leading "All Fleet" entry ahead of the real customers.
	 * Choosing that entry shows every driver, and choosing a customer shows only that customer's
	 * drivers.
	 */
	private void initCustomerList(CustomerList customers){
		ArrayList<Customer> c=new ArrayList<Customer>();
		Customer all=new Customer();
		all.id=ID_ALL_FLEET;
		all.name=this.getResources().getString(com.solbemex.fleetpro.common.R.string.all_fleet);
		c.add(all);
		if(customers!=null&&customers.customers!=null)			
			for(int i=0;i<customers.customers.size();i++){
				c.add(customers.customers.get(i));
			}	
		// Starts with all drivers so search works before the user touches the spinner.
		currentDriverList=customers.getDrivers();
		ArrayAdapter<Customer> adapter = new ArrayAdapter<Customer>(this,
				android.R.layout.simple_spinner_item, 
				c);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		fleetspinner.setAdapter(adapter);
		fleetspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Customer item = (Customer)parent.getItemAtPosition(position);
				String customerId=item.id;
				// The id is compared without case, so a customer whose id equals "all fleet" in
				// any casing also shows every driver.
				if(ID_ALL_FLEET.equalsIgnoreCase(customerId)){
					currentDriverList=customers.getDrivers();
					populate(currentDriverList);
				}
				else{
					// Any typed search text is not reapplied here; the full list for the new
					// choice replaces the filtered view.
					currentDriverList=item.drivers;
					populate(currentDriverList);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		Util.setUpActionBar(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(customerlist!=null){
			outState.putString(KEY_STORE_CUSTOMER_INFO, customerlist.toJson());
		}
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores only the model; the spinner and list were already built in onCreate from the
		// same saved state.
		if(savedInstanceState!=null&&savedInstanceState.getString(KEY_STORE_CUSTOMER_INFO)!=null){
			customerlist=CustomerList.fromJson(savedInstanceState.getString(KEY_STORE_CUSTOMER_INFO));
		}		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 5 is the login screen; retry the reset after a successful login.
		if (resultCode == Activity.RESULT_OK ) {
			// currentDriver was set in onResetDriverId before the login screen was launched, so
			// the same driver is reset once login succeeds.
			if(requestCode==AccountLoginActivity.REQUEST_RESET_DRIVER_ID){				
				resetDriverId(currentDriver);
			}			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.account_logout_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		// Logging out clears the account in the manager before going back to the main screen.
		if( item.getItemId()==R.id.action_logout){
			MobileNowAccountManager.getInstance().dologout();
			jump2MainMenu();	
		}else if (item.getItemId() ==android.R.id.home) {
			this.finish();
		}else{
			handled=false;
		}
		return handled;
	}
	public void jump2MainMenu(){
		MobileNowApp.getInstance().jump2MainActivity(getActivity());				
	}
	private void populate(List<Driver> driverlist){
		// A null list leaves the current adapter in place instead of clearing the screen.
		if(driverlist != null){
			DriverListAdapter adapter = new DriverListAdapter(this,R.layout.account_driver_list_item, driverlist);
			this.setListAdapter(adapter);
		}
	}
	/**
	 * newDriverIds maps each employee id to its new pin. The success dialog is shown even when
	 * there is no list to patch.
	 */
	private void updateDriverList(HashMap<Integer,String> newDriverIds){
		if(currentDriverList!=null&&currentDriverList.size()>0){
			DriverList.resetDriverId(currentDriverList, newDriverIds);
			populate(currentDriverList);
		}
		showInfo(this.getResources().getString(R.string.info), this.getResources().getString(R.string.reset_success), null);
	}
	private void resetDriverId(Driver d){
		if(d!=null){
			String accountname = MobileNowAccountManager.getInstance().getAccountName();
			String token = MobileNowAccountManager.getInstance().getAccountToken();	

			showProgress(com.solbemex.fleetpro.common.R.string.processing, false);		
			// The service takes a list of ids, but each call here sends exactly one.
			ArrayList<Integer> employIds=new ArrayList<Integer>();	
			employIds.add(d.id);
			// The progress dialog opened above is closed by each path in resetDriverIdHandler.
			Proxyer.getInstance().resetDriverId(accountname,token, employIds, resetDriverIdHandler);
		}
	}
	/**
	 * Click handler for a row's reset button; the row's view must carry its Driver as the tag, or
	 * the confirmation does nothing.
	 */
	public void onResetDriverId(final View v){
		showConfirmation(this.getResources().getString(R.string.warning), 
				this.getResources().getString(R.string.reset_driverid_confirmation_msg),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Object tag=v.getTag();
				if(tag!=null){
					if(tag instanceof Driver){

						DriversActivity.this.currentDriver=(Driver)tag;
						// When a login is needed, an expired token is cleared and explained first;
						// in both cases the login screen's result comes back through
						// onActivityResult.
						if(MobileNowAccountManager.getInstance().needLogin()){			

							if(MobileNowAccountManager.getInstance().isTokenExpired()){
								MobileNowAccountManager.getInstance().clearAccountToken();//clear timeout session
								FlurryLog.addLog("ACTION_ACCOUNT_TOKEN_EXPIRED");
								showInfo(DriversActivity.this.getResources().getString(com.solbemex.fleetpro.common.R.string.info)
								, DriversActivity.this.getResources().getString(com.solbemex.fleetpro.common.R.string.session_expire_warning), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent=new Intent(DriversActivity.this, AccountLoginActivity.class); 
										startActivityForResult(intent,AccountLoginActivity.REQUEST_RESET_DRIVER_ID);
									}
								});	
							}else{							
								Intent intent=new Intent(DriversActivity.this, AccountLoginActivity.class); 
								startActivityForResult(intent,AccountLoginActivity.REQUEST_RESET_DRIVER_ID);
							}
						}else{
							// With a valid session, the token time is refreshed and the reset runs
							// at once, with no login round trip.
							MobileNowAccountManager.getInstance().refreshTokenTime();
							Driver d=(Driver)tag;
							resetDriverId(d);
						}						
					}

				}
			}
		});		
	}

	RequestManager.RequestListener resetDriverIdHandler=new RequestManager.RequestListener(){

		@Override
		public void requestFailed(String msg) {
			dismiss();	
			FlurryLog.addLog("ACTION_ACCOUNT_RESET_DRIVERID", "RESULT", "FAIL");
			showInfo(DriversActivity.this.getResources().getString(R.string.error), 
					DriversActivity.this.getResources().getString(R.string.reset_failed),
					null);
		}

		@Override
		public void requestSuccessed(String msg) {
			try{
				// Expects a reply shaped like
				// {"result":{"success":true,"data":[{"id":7,"newPin":"..."}]}}; any parse error
				// falls through to the catch.
				JSONObject result = new JSONObject(msg).getJSONObject("result");
				boolean issuccessed = result.getBoolean("success");
				if(issuccessed){
					final HashMap<Integer,String> map = KeyValuePairParser.parseIntegerStringPair(result.getJSONArray("data"), "id", "newPin");
					// The driver list and dialogs are updated through handler so that work runs on
					// the UI thread.
					handler.post(new Runnable(){
						@Override
						public void run() {
							dismiss();
							FlurryLog.addLog("ACTION_ACCOUNT_RESET_DRIVERID", "RESULT", "SUCCESS");
							updateDriverList(map);
						}
					});
				}else{
					String errorMsg = "" ;
					if(result.has("error")){
						JSONObject error = result.getJSONObject("error");	
						errorMsg= error.getString("message");
						String errorCode = error.getString("code");		

						// An invalid-authentication code clears the stored token, so the next
						// reset attempt asks for login again.
						if("error.authentication.invalid".equalsIgnoreCase(errorCode)){
							MobileNowAccountManager.getInstance().clearAccountToken();
						}
					}else{
						errorMsg=DriversActivity.this.getResources().getString(R.string.reset_failed);
					}	
					dismiss();
					FlurryLog.addLog("ACTION_ACCOUNT_RESET_DRIVERID", "RESULT", "FAIL");
					showInfo(DriversActivity.this.getResources().getString(R.string.error),errorMsg,null);		
				}
			}catch(Exception e){
				dismiss();
				showInfo(DriversActivity.this.getResources().getString(R.string.error), 
						DriversActivity.this.getResources().getString(R.string.reset_failed),
						null);
			}
		}		
	};	

	private void InitSearch(){
		inputSearch = (EditText)findViewById(R.id.search);
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Matching is a case-insensitive substring test on description followed by
				// driverid. For example, "ab" matches a driver described as "Abe". Drivers whose
				// JSON is shorter than the query are skipped.
				int textlength=inputSearch.getText().length();
				driverlist_filter.clear();
				if(currentDriverList!=null){
					for (Driver d : currentDriverList){


						if (textlength <= d.toJson().length())
						{
							String str=d.description+d.driverid;
							boolean condition=false;
							condition=str.toLowerCase().contains(inputSearch.getText().toString().toLowerCase().trim());

							if(condition){
								driverlist_filter.add(d);
							}
						}
					}
					// Runs only when a driver list exists, so typing before any data has loaded
					// changes nothing.
					populate(driverlist_filter);		
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

}
