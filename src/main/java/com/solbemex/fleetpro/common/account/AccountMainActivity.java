/*
 * Shows an account summary screen: a spinner of bill groups, card and driver counts for the
 * selected group, and buttons that fetch card or driver details for that group's customers. Bill
 * group data comes from the launch intent or saved state, and onCreate always requests a fresh
 * copy from the network as well; every source then goes through initBillGroups to build the
 * spinner and populate to write the counts. Each fetch first asks the account manager singleton
 * whether login is needed. If it is, the fetch starts the login activity with a request code, and
 * onActivityResult repeats the matching fetch using an id list kept in a field. Network listener
 * callbacks post their UI work through the shared Handler.
 */
package com.solbemex.fleetpro.common.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.BillGroup;
import com.solbemex.fleetpro.common.account.model.BillGroupList;
import com.solbemex.fleetpro.common.account.model.CustomerList;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountMainActivity extends BaseActivity {
	/**
	 * Id of the synthetic first spinner entry, which stands for every bill group. Choosing it
	 * makes the buttons and counts use the whole loaded list instead of one group.
	 */
	public static final String ID_ALL_BILL_GROUP = "-1";
	/**
	 * Extra key under which the customer list JSON is passed to CardsActivity and DriversActivity.
	 */
	public static final String KEY_CUSTOMER_INFO = "KEY_CUSTOMER_INFO";
	/**
	 * The same key is read from launch intent extras, from login result extras and from saved
	 * state, and it always holds a BillGroupList serialized as JSON.
	 */
	public static final String KEY_BILLGROUP_INFO = "KEY_BILLGROUP_INFO";

	/**
	 * Created with the activity; listener callbacks post dismiss, dialogs and view updates onto
	 * it.
	 */
	private Handler handler = new Handler();
	private Spinner billgroupspinner;
	/**
	 * Full list from the last load, with no "all" entry. The "all" spinner entry resolves customer
	 * ids against it, and it is written to saved state; it stays null until data arrives.
	 */
	private BillGroupList billgroup = null;
	/**
	 * Id lists from the last fetch of each kind, kept so that after a login round trip
	 * onActivityResult can repeat the same request.
	 */
	private List<String> idsToGetInvoices;
	private List<String> idsToGetCards;
	private List<String> idsToGetDrivers;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_main);

		billgroupspinner = (Spinner) findViewById(R.id.billgroupspinner);

		Bundle b = this.getIntent().getExtras();
		billgroup = null;

		// Intent extras take precedence over saved state. If neither holds the key, the spinner
		// stays without an adapter until the account response arrives.
		if (b != null && b.getString(KEY_BILLGROUP_INFO) != null) {
			billgroup = BillGroupList.fromJson(b.getString(KEY_BILLGROUP_INFO));
			initBillGroups(billgroup);
			populate ( billgroup ) ;
		} 
		else if ( savedInstanceState != null && savedInstanceState.getString(KEY_BILLGROUP_INFO) != null) {
			billgroup = BillGroupList.fromJson(savedInstanceState
							.getString(KEY_BILLGROUP_INFO));
			initBillGroups(billgroup);
			populate(billgroup);
		}

		// Resolves the selected entry to customer ids and fetches cards. A null selection, which
		// happens while the spinner has no adapter, does nothing.
		findViewById(R.id.cards).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BillGroup item = (BillGroup) billgroupspinner.getSelectedItem();
				if (item == null) {
					return;
				}
				List<String> ids = new ArrayList<String>();
				if (billgroup != null && ID_ALL_BILL_GROUP.equals(item.id)) {
					ids = billgroup.getCustomerIds();
				} else {
					ids = item.getCustomerIds();
				}
				// Stored before the call so a login started by getCards can replay the request
				// with the same ids.
				idsToGetCards = ids;
				getCards(ids);
			}
		});

	    // Drivers button: resolves the selected entry to customer ids in the same way as the cards
	    // button, then fetches drivers.
	    findViewById(R.id.drivers).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BillGroup item = (BillGroup) billgroupspinner.getSelectedItem();
				if (item == null) {
					return;
				}
				List<String> ids = new ArrayList<String>();
				if (billgroup != null && item.id == ID_ALL_BILL_GROUP) {
					ids = billgroup.getCustomerIds();
				} else {
					ids = item.getCustomerIds();
				}
				idsToGetDrivers = ids;
				getDrivers(ids);
			}
		});		

		Util.setUpActionBar(this);
		
		// The summary is requested on every create, even when bill groups came from extras; its
		// response replaces billgroup and rebuilds the spinner.
		FlurryLog.addLog("VIEW_ACCOUNT_SUMMARY");
		getAccountSummary();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the key only when data has been loaded, so the restore checks in onCreate and
		// onRestoreInstanceState skip a bundle that lacks it.
		if (billgroup != null) {
			outState.putString(KEY_BILLGROUP_INFO, billgroup.toJson());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// onCreate has already rebuilt the spinner from this bundle, so only the field is
		// reassigned here.
		if (savedInstanceState != null && savedInstanceState.getString(KEY_BILLGROUP_INFO) != null) {
			billgroup = BillGroupList.fromJson(savedInstanceState.getString(KEY_BILLGROUP_INFO));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * When login is needed, an expired token is cleared and logged, and the login screen opens at
	 * once with no dialog. The result returns as REQUEST_GET_ACCOUNT. Otherwise the session time
	 * is refreshed, progress is shown and getAccountHandler receives the reply.
	 */
	private void getAccountSummary() {
		if ( MobileNowAccountManager.getInstance().needLogin() ) {
			if ( MobileNowAccountManager.getInstance().isTokenExpired() ) {
				MobileNowAccountManager.getInstance().clearAccountToken();
				
				FlurryLog.addLog( "ACTION_ACCOUNT_TOKEN_EXPIRED");
			}
			Intent intent = new Intent(this, AccountLoginActivity.class);
			this.startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_ACCOUNT);
		} else {
			MobileNowAccountManager.getInstance().refreshTokenTime();
			showProgress( R.string.waiting, false ) ;
			String accountname = MobileNowAccountManager.getInstance() .getAccountName();
			String token = MobileNowAccountManager.getInstance() .getAccountToken();
			Proxyer.getInstance().getAccount(accountname, token, getAccountHandler);
		}
	}
	
	/**
	 * Has three outcomes. With an expired token, the token is cleared and a warning dialog is
	 * shown, and its button starts login. If login is needed for another reason, login starts
	 * directly. If not, cards are requested. Both login paths use REQUEST_GET_CARDS, so a
	 * successful login comes back to onActivityResult, which calls this method again with
	 * idsToGetCards.
	 */
	private void getCards( final List<String> ids ) {
		if ( MobileNowAccountManager.getInstance().needLogin() ) {
			if ( MobileNowAccountManager.getInstance().isTokenExpired() ) {
				MobileNowAccountManager.getInstance().clearAccountToken();
				FlurryLog.addLog( "ACTION_ACCOUNT_TOKEN_EXPIRED");
				this.showInfo(
						getResources().getString(R.string.info),
						getResources().getString(R.string.session_expire_warning),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(AccountMainActivity.this, AccountLoginActivity.class);
								AccountMainActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_CARDS);
							}
						});
			} else {
				Intent intent = new Intent(this, AccountLoginActivity.class);
				this.startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_CARDS);
			}
		} else {
			String accountname = MobileNowAccountManager.getInstance().getAccountName();
			String token = MobileNowAccountManager.getInstance().getAccountToken();
			
			// The session time is refreshed on each use, as in the other fetches and on spinner
			// selection.
			MobileNowAccountManager.getInstance().refreshTokenTime();
			
			showProgress( R.string.waiting, false ) ;
			
			Proxyer.getInstance().getCards(accountname, token, ids, getCardsHandler );
		}	
	}

	/**
	 * Same flow as getCards, but uses REQUEST_GET_DRIVERS, Proxyer.getDrivers and
	 * getDriversHandler.
	 */
	private void getDrivers( final List<String> ids ) {
		if ( MobileNowAccountManager.getInstance().needLogin() ) {
			if ( MobileNowAccountManager.getInstance().isTokenExpired() ) {
				MobileNowAccountManager.getInstance().clearAccountToken();
				FlurryLog.addLog( "ACTION_ACCOUNT_TOKEN_EXPIRED");
				this.showInfo(
						getResources().getString(R.string.info),
						getResources().getString(R.string.session_expire_warning),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(AccountMainActivity.this, AccountLoginActivity.class);
								AccountMainActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_DRIVERS);
							}
						});
			} else {
				Intent intent = new Intent(this, AccountLoginActivity.class);
				this.startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_DRIVERS);
			}
		} else {
			MobileNowAccountManager.getInstance().refreshTokenTime();
			String accountname = MobileNowAccountManager.getInstance().getAccountName();
			String token = MobileNowAccountManager.getInstance().getAccountToken();
			
			showProgress( R.string.waiting, false ) ;
			
			Proxyer.getInstance().getDrivers(accountname, token, ids, getDriversHandler );
		}
	}
	
	/**
	 * Same flow as getCards, but uses REQUEST_GET_INVOICES, Proxyer.getInvoices and
	 * getInvoicesHandler; replay uses idsToGetInvoices.
	 */
	private void getInvoices( final List<String> ids ) {
		if ( MobileNowAccountManager.getInstance().needLogin() ) {
			if ( MobileNowAccountManager.getInstance().isTokenExpired() ) {
				MobileNowAccountManager.getInstance().clearAccountToken();
				FlurryLog.addLog( "ACTION_ACCOUNT_TOKEN_EXPIRED");
				this.showInfo(
						getResources().getString(R.string.info),
						getResources().getString(R.string.session_expire_warning),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(AccountMainActivity.this, AccountLoginActivity.class);
								AccountMainActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_INVOICES);
							}
						});
			} else {
				Intent intent = new Intent(this, AccountLoginActivity.class);
				this.startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_INVOICES);
			}
		} else {
			MobileNowAccountManager.getInstance().refreshTokenTime();
			String accountname = MobileNowAccountManager.getInstance().getAccountName();
			String token = MobileNowAccountManager.getInstance().getAccountToken();
			
			showProgress( R.string.waiting, false ) ;
			
			Proxyer.getInstance().getInvoices(accountname, token, ids, getInvoicesHandler );
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including a cancelled login, closes this screen.
		if(resultCode == Activity.RESULT_OK) {
			if ( requestCode == AccountLoginActivity.REQUEST_GET_ACCOUNT) {
				// A login result carrying data is expected to hold the bill groups; with no data
				// at all, the summary is fetched again with the new session.
				if ( data != null ) {
					// Cleared first, so when the extras lack the key billgroup ends up null and
					// the spinner keeps its previous adapter.
					billgroup = null;
					Bundle b = data.getExtras();
					if ( b != null && b.getString(KEY_BILLGROUP_INFO) != null) {
						billgroup = BillGroupList.fromJson(b.getString(KEY_BILLGROUP_INFO));
						initBillGroups(billgroup);
						populate(billgroup);
					}
				} else {
					getAccountSummary();
				}
			} else if ( requestCode == AccountLoginActivity.REQUEST_GET_CARDS ) {
				getCards( idsToGetCards );
			} else if ( requestCode == AccountLoginActivity.REQUEST_GET_DRIVERS ) {
				getDrivers( idsToGetDrivers );
			} else if ( requestCode == AccountLoginActivity.REQUEST_GET_INVOICES ) {
				getInvoices( idsToGetInvoices );
			}
			
		}  else {
			finish();
		}
	}
	
	/**
	 * Builds the spinner list with the "all" entry first, then the groups in their given order.
	 * For example, groups A and B give [All, A, B], and a null list or null billGroups gives [All]
	 * only.
	 */
	private void initBillGroups( final BillGroupList group) {
		ArrayList<BillGroup> bgroup = new ArrayList<BillGroup>();
		BillGroup all = new BillGroup();
		all.id = ID_ALL_BILL_GROUP;
		all.name = getResources().getString(R.string.all_bill_group);
		
		bgroup.add( all ) ;
		
		if ( group != null && group.billGroups != null ) {
			for ( int index = 0; index < group.billGroups.size(); index ++  ) {
				bgroup.add( group.billGroups.get(index) ) ;
			}
		}
	
		// ArrayAdapter labels each row with the item's toString, so BillGroup decides what text
		// appears.
		ArrayAdapter<BillGroup> adapter = new ArrayAdapter<BillGroup>(this,
									android.R.layout.simple_spinner_item, bgroup);
		
		adapter.setDropDownViewResource( android.R.layout.simple_dropdown_item_1line );
		
		billgroupspinner.setAdapter(adapter);
		
		// The listener captures the group parameter rather than the field, so "all" shows the
		// counts of the list that built this adapter.
		billgroupspinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				BillGroup item = (BillGroup) parent.getItemAtPosition(position);
				
				// Changing the selection counts as activity and refreshes the session time.
				MobileNowAccountManager.getInstance().refreshTokenTime();
				
				if ( ID_ALL_BILL_GROUP.equals(item.id)) {
					populate ( group ) ;
				} else {
					// A single chosen group is wrapped in a one-element BillGroupList so populate
					// counts only that group.
					BillGroupList newlist = new BillGroupList();
					ArrayList<BillGroup> list = new ArrayList<BillGroup>() ;
					list.add( item ) ;
					newlist.billGroups = list;
					
					populate ( newlist ) ;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Writes card and driver totals from the given list; a null list leaves the current text
	 * unchanged.
	 */
	private void populate ( BillGroupList billgroup ) {
		if ( billgroup != null ) {
			TextView cards = (TextView)findViewById(R.id.cardsvalue);
			if ( cards != null ) {
				// Concatenating with an empty string turns the count into text before it is passed
				// to setText.
				cards.setText("" + billgroup.getNumberOfCards());
			}
			
			TextView drivers = (TextView)findViewById(R.id.driversvalue);
			if ( drivers != null ) {
				drivers.setText("" + billgroup.getNumberOfDrivers());
			}
		}
	}
	
	/**
	 * Listener for the account request. The reply envelope is {"result": {"success": bool, "data":
	 * {...}}} or, on failure, "error" with "message" and "code". Parsing happens in the callback,
	 * and only the view work is posted to the handler.
	 */
	RequestManager.RequestListener getAccountHandler = new RequestManager.RequestListener() {
		public void requestFailed(final String error) {
			handler.post(new Runnable() {
				public void run() {
					dismiss();
					showError(error);
				}
			});
		}

		public void requestSuccessed(String response) {
			try {
				JSONObject entity = new JSONObject(response);
				JSONObject result = entity.getJSONObject("result");
				boolean success = result.getBoolean("success");
				// On success, the field, the spinner and the counts are all replaced on the
				// handler's thread, in that order, so the spinner's listener sees the new list.
				if (success) {
					JSONObject data = result.getJSONObject("data");
					final BillGroupList grouplist = BillGroupList.fromJson(data.toString());
					
					handler.post(new Runnable() {
						public void run() {
							dismiss();
							billgroup = grouplist;
							initBillGroups( grouplist ) ;
							populate ( grouplist );
						}
					} ) ;
				} else {
					String errorMsg;
					String errorCode = null;
					if (result.has("error")) {
						JSONObject error = result.getJSONObject("error");
						errorMsg = error.getString("message");
						errorCode = error.getString("code");
						// The stored token is cleared only for this error code, compared ignoring
						// case; for other codes the token is kept.
						if ( "error.authentication.invalid".equalsIgnoreCase(errorCode)) {
							MobileNowAccountManager.getInstance().clearAccountToken() ;
						}
					} else {
						// Used when the failed result carries no error object.
						errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
					}
					final String errorText = errorMsg;
				
					// The dialog button opens login with request code 1.
					handler.post(new Runnable() {
						public void run() {
							dismiss();
							// The prompt to log in again is added to the server text, and the
							// button restarts login as REQUEST_GET_ACCOUNT, so a successful login
							// runs the account branch of onActivityResult.
							showInfo(
									getResources().getString(R.string.error),
									errorText + "\n You need login again!",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(AccountMainActivity.this, AccountLoginActivity.class);
											AccountMainActivity.this.startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_ACCOUNT);
										}
									});
						}
					});
				}
				
			} catch (Exception exception) {
				// Any parsing problem, such as malformed JSON or a missing "result", "success" or
				// "data" key, closes the screen without a message.
				dismiss();
				finish();
			}
		}
	};
	
	/**
	 * Listener for the card request; the envelope matches the account reply, and data is parsed as
	 * a CustomerList.
	 */
	RequestManager.RequestListener getCardsHandler = new RequestManager.RequestListener() {
		public void requestFailed(final String error) {
			handler.post(new Runnable() {
				public void run() {
					dismiss();
					FlurryLog.addLog( "ACTION_ACCOUNT_GET_CARDS", "RESULT", "FAIL");
					showError(error);
				}
			});
		}

		public void requestSuccessed(String response) {
			try {
				JSONObject entity = new JSONObject(response);
				JSONObject result = entity.getJSONObject("result");
				boolean success = result.getBoolean("success");
				if (success) {
					JSONObject data = result.getJSONObject("data");
					final CustomerList customerlist = CustomerList.fromJson(data.toString());
					
					handler.post(new Runnable() {
						public void run() {
							dismiss();
							// CardsActivity opens even when the parsed list is null; in that case
							// no customer extra is added and no count is logged.
							Intent intent = new Intent(AccountMainActivity.this, CardsActivity.class);
							
							if (customerlist != null) {
								intent.putExtra(KEY_CUSTOMER_INFO, customerlist.toJson());
								FlurryLog.addLog( "ACTION_ACCOUNT_GET_CARDS", "RESULT", "SUCCESS",
										"COUNT", "" + customerlist.getCards().size());
							}
							AccountMainActivity.this.startActivity(intent);
						}
					});
				} else {
					String errorMsg;
					if (result.has("error")) {
						
						JSONObject error = result.getJSONObject("error");
						errorMsg = error.getString("message");
						String errorCode = error.getString("code");
						if ( "error.authentication.invalid".equalsIgnoreCase(errorCode)) {
							MobileNowAccountManager.getInstance().clearAccountToken() ;
						}
					} else {
						errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
					}
					final String errorText = errorMsg;
					handler.post(new Runnable() {
						public void run() {
							dismiss();
							FlurryLog.addLog( "ACTION_ACCOUNT_GET_CARDS", "RESULT", "FAIL");
							showInfo(
									getResources().getString(R.string.error),
									errorText,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// This login uses startActivity with no request code,
											// so its result does not reach onActivityResult and
											// the card fetch is not repeated automatically.
											Intent intent = new Intent(AccountMainActivity.this, AccountLoginActivity.class);
											
											AccountMainActivity.this.startActivity(intent);
										}
									});
						}
					});
				}
				
			} catch (Exception exception) {
				dismiss();
				finish();
			}
		}
	};
	
	/**
	 * Listener for the driver request. It matches the card listener but opens DriversActivity and
	 * logs the driver count.
	 */
	RequestManager.RequestListener getDriversHandler = new RequestManager.RequestListener() {
		public void requestFailed(final String error) {
			handler.post(new Runnable() {
				public void run() {
					dismiss();
					FlurryLog.addLog( "ACTION_ACCOUNT_GET_DRIVERS", "RESULT", "FAIL");	
					
					showError(error);
				}
			});
		}

		public void requestSuccessed(String response) {
			try {
				JSONObject entity = new JSONObject(response);
				JSONObject result = entity.getJSONObject("result");
				boolean success = result.getBoolean("success");
				if (success) {
					JSONObject data = result.getJSONObject("data");
					final CustomerList customerlist = CustomerList.fromJson(data.toString());
					handler.post(new Runnable() {
						public void run() {
							dismiss();
							
							Intent intent = new Intent(AccountMainActivity.this, DriversActivity.class);
							if (customerlist != null) {
								intent.putExtra(KEY_CUSTOMER_INFO, customerlist.toJson());
								
								FlurryLog.addLog( "ACTION_ACCOUNT_GET_DRIVERS", "RESULT", "SUCCESS",
										"COUNT", "" + customerlist.getDrivers().size());
							}
							AccountMainActivity.this.startActivity(intent);
						}
					});
				} else {
					String errorMsg;
					if (result.has("error")) {

						JSONObject error = result.getJSONObject("error");
						errorMsg = error.getString("message");
						String errorCode = error.getString("code");
						
						if ( "error.authentication.invalid".equalsIgnoreCase(errorCode)) {
							MobileNowAccountManager.getInstance().clearAccountToken() ;
						}
					} else {
						errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
					}
					final String errorText = errorMsg;
					handler.post(new Runnable() {
						public void run() {
							dismiss();
							FlurryLog.addLog( "ACTION_ACCOUNT_GET_DRIVERS", "RESULT", "FAIL");	
							
							showInfo(
									getResources().getString(R.string.error),
									errorText,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// As with cards, login starts without a request code,
											// so the driver fetch is not replayed after it.
											Intent intent = new Intent(AccountMainActivity.this, AccountLoginActivity.class);
											AccountMainActivity.this.startActivity(intent);
										}
									});
						}
					});
				}
				
			} catch (Exception exception) {
				dismiss();
				finish();
			}
		}
	};

	/**
	 * Listener for the invoice request; data is parsed as a BillGroupList and passed under
	 * "KEY_INVOICE_INFO".
	 */
	RequestManager.RequestListener getInvoicesHandler = new RequestManager.RequestListener() {
		public void requestFailed(final String error) {
			handler.post(new Runnable() {
				public void run() {
					dismiss();
					FlurryLog.addLog( "ACTION_ACCOUNT_GET_INVOICES", "RESULT", "FAIL");	
					
					showError(error);
				}
			});
		}

		public void requestSuccessed(String response) {
			try {
				JSONObject entity = new JSONObject(response);
				JSONObject result = entity.getJSONObject("result");
				boolean success = result.getBoolean("success");
				if (success) {
					JSONObject data = result.getJSONObject("data");
					final BillGroupList invoicelist = BillGroupList.fromJson(data.toString());
					handler.post(new Runnable() {
						public void run() {
							
							dismiss();
							
							FlurryLog.addLog( "ACTION_ACCOUNT_GET_INVOICES", "RESULT", "SUCCESS");	
		
							Intent intent = new Intent(AccountMainActivity.this, InvoicesActivity.class);
							if (invoicelist != null) {
								intent.putExtra("KEY_INVOICE_INFO", invoicelist.toJson());
									
							}
							
							// instanceof is false for a null selection, so the current bill group
							// id is added only when the spinner has a selected entry; it may be
							// the "all" id.
							if ( billgroupspinner.getSelectedItem() instanceof BillGroup ) {
								String selectedId = ((BillGroup)billgroupspinner.getSelectedItem()).id;
								intent.putExtra("KEY_CURRENT_BILLGROUP_ID", selectedId);
							}
							AccountMainActivity.this.startActivity(intent);
						}
					});
				} else {
					String errorMsg;
					if (result.has("error")) {

						JSONObject error = result.getJSONObject("error");
						errorMsg = error.getString("message");
						String errorCode = error.getString("code");
						
						if ( "error.authentication.invalid".equalsIgnoreCase(errorCode)) {
							MobileNowAccountManager.getInstance().clearAccountToken() ;
						}
						
					} else {
						errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
					}
					final String errorText = errorMsg;
					handler.post(new Runnable() {
						public void run() {
							dismiss();
							FlurryLog.addLog( "ACTION_ACCOUNT_GET_INVOICES", "RESULT", "FAIL");	
							
							showInfo(
									getResources().getString(R.string.error),
									errorText,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Login starts without a request code here too, so no
											// replay follows.
											Intent intent = new Intent(AccountMainActivity.this, AccountLoginActivity.class);
											AccountMainActivity.this.startActivity(intent);
										}
									});
						}
					});
				}
				
			} catch (Exception exception) {
				dismiss();
				finish();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getMenuInflater().inflate(R.menu.account_logout_menu, menu);
		} else {
			getMenuInflater().inflate(R.menu.account_logout_olderos_menu, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// Logout clears the account through the manager and then closes the screen. The home
		// button only closes it, and any other item returns false so other handlers can process
		// it.
		if (item.getItemId() == R.id.action_logout) {
			MobileNowAccountManager.getInstance().dologout();
			finish();
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			handled = false;
		}

		return handled;
	}

}
