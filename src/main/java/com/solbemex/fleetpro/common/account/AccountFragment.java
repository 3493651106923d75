/*
 * Shows a fleet account's summary: card, driver and invoice counts for a bill group chosen in a
 * spinner, and opens detail screens for those lists. Network replies arrive in four
 * RequestListener fields. Each parses the JSON and posts its UI work through the shared handler.
 * When the account manager reports that login is needed, the fragment starts the login activity
 * for a result. It first stores the customer or invoice ids in fields so that onActivityResult can
 * repeat the same request after a successful login. The loaded bill group list is kept in a field
 * and saved in the instance state, so it survives recreation.
 */
package com.solbemex.fleetpro.common.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.BillGroup;
import com.solbemex.fleetpro.common.account.model.BillGroupList;
import com.solbemex.fleetpro.common.account.model.CustomerList;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.type.BaseFragment;
import com.solbemex.fleetpro.common.ui.OnBackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountFragment extends BaseFragment implements OnBackListener, View.OnClickListener
{
	/**
	 * Carries the bill group list as JSON in two places: the saved instance state and the extras
	 * that the login activity returns.
	 */
	public static final String KEY_BILLGROUP_INFO = "KEY_BILLGROUP_INFO";
	/**
	 * Has the same value as the literal extra key that the cards and drivers handlers put on their
	 * intents.
	 */
	public static final String KEY_CUSTOMER_INFO = "KEY_CUSTOMER_INFO";
	/**
	 * Id of the synthetic first spinner entry that stands for every bill group together;
	 * initBillGroups assigns this exact constant to that entry.
	 */
	public static final String ID_ALL_BILL_GROUP = "-1";
	
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that built the
	 * fragment; every network callback hands its dialog and view work to it.
	 */
	private Handler handler = new Handler();
	private Spinner billgroupspinner;
	/**
	 * Last bill group list that was loaded; it stays null until a load succeeds. onClick reads it
	 * to collect ids, and onSaveInstanceState writes it out.
	 */
	private BillGroupList billgroup = null;
	
	
	/**
	 * Handles the account summary reply. On success it stores the list, rebuilds the spinner and
	 * fills in the counts. A server failure may clear the token and offers a new login. A parse
	 * failure leaves the fragment.
	 */
	RequestManager.RequestListener getAccountHandler = new RequestManager.RequestListener()
	{
		
		public void requestFailed(final String error)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					dismissDialog();
					showDialog(error);
				}
			});
		}

		public void requestSuccessed(final String response)
		{
			try
			{
				// The expected shape is {"result":{"success":bool,"data":{...}}}, or an "error"
				// object with "message" and "code" inside result when success is false.
				JSONObject json = new JSONObject(response);
				JSONObject result = json.getJSONObject("result");
				boolean success = result.getBoolean("success");

				if (success)
				{
					JSONObject jdata = result.getJSONObject("data");
					final BillGroupList grouplist = BillGroupList
							.fromJson(jdata.toString());

					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							dismissDialog();
							// The field is assigned inside the posted runnable, so it changes on
							// the handler thread together with the spinner it feeds.
							billgroup = grouplist;
							initBillGroups(grouplist);
							populate(grouplist);
						}
					});

				}
				else
				{
					String errorMsg;
					if (result.has("error"))
					{
						JSONObject jError = result.getJSONObject("error");
						errorMsg = jError.getString("message");
						String errorCode = jError.getString("code");
						// The comparison ignores case, and only this code clears the stored token;
						// any other error code leaves the token in place.
						if("error.authentication.invalid".equalsIgnoreCase(errorCode))
						{
							MobileNowAccountManager.getInstance().clearAccountToken();
						}
					}
					else
					{
						// Used when result reports failure without an error object.
						errorMsg = AccountFragment.this.getResources()
								.getString(R.string.serviceErrorGenericMsg);
					}
					final String s = errorMsg;
					handler.post(new Runnable()
					{
						public void run()
						{
							dismissDialog();
							// The dialog button starts login with request code 1.
							showDialog(getResources().getString(R.string.error), s + "\n You need login again!", null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startLoginForResult(AccountLoginActivity.REQUEST_GET_ACCOUNT);
								}
							});
						}
					});

				}

			}
			catch (Exception e)
			{
				// Any exception, such as a missing key or malformed JSON, posts a dismiss and
				// sends the host back to the home menu item.
				e.printStackTrace();
				postDismissAndFinish();
			}
		}

	};
	
	/**
	 * Works like the summary handler, with three differences. It first checks for a top-level
	 * "error" through handleError. It logs each outcome. On success it opens CardsActivity with
	 * the customer list as JSON.
	 */
	RequestManager.RequestListener getCardsHandler = new RequestManager.RequestListener()
	{
		
		public void requestFailed(final String error)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					dismissDialog();
					FlurryLog.addLog("ACTION_ACCOUNT_GET_CARDS", "RESULT", "FAIL");
					showDialog(error);
				}
			});
		}

		public void requestSuccessed(final String response)
		{
			try
			{
				JSONObject json = new JSONObject(response);
				// handleError looks at the outer object, not at result. When it returns true it
				// has already posted its own dialog, so nothing more is done here.
				if(handleError(json)) return;
				JSONObject result = json.getJSONObject("result");
				boolean success = result.getBoolean("success");

				if (success)
				{
					JSONObject jdata = result.getJSONObject("data");
					final CustomerList customerlist = CustomerList
							.fromJson(jdata.toString());

					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							dismissDialog();
							Intent intent = new Intent(AccountFragment.this
									.getActivity(), CardsActivity.class);
							// If fromJson yields null, CardsActivity still starts, but without the
							// customer extra.
							if(customerlist != null)
							{
								intent.putExtra(
									"KEY_CUSTOMER_INFO",
									customerlist.toJson());
								// The COUNT value is the card count turned into a string, for
								// example "12".
								FlurryLog.addLog("ACTION_ACCOUNT_GET_CARDS", "RESULT", "SUCCESS", "COUNT", customerlist.getCards().size() + "");
							}
							startActivity(intent);
						}
					});

				}
				else
				{
					String errorMsg = "";
					if (result.has("error"))
					{
						JSONObject jError = result.getJSONObject("error");
						errorMsg = jError.getString("message");
						String errorCode = jError.getString("code");
						if("error.authentication.invalid".equalsIgnoreCase(errorCode))
						{
							MobileNowAccountManager.getInstance().clearAccountToken();
						}
					}
					else
					{
						errorMsg = AccountFragment.this.getResources()
								.getString(R.string.serviceErrorGenericMsg);
					}
					final String s = errorMsg;
					handler.post(new Runnable()
					{
						public void run()
						{
							dismissDialog();
							FlurryLog.addLog("ACTION_ACCOUNT_GET_CARDS", "RESULT", "FAIL");
							showDialog(
									getResources().getString(R.string.error), s, null, new DialogInterface.OnClickListener() {					
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Logging in with the cards request code makes
											// onActivityResult call getCards again with
											// idsToGetCards.
											startLoginForResult(AccountLoginActivity.REQUEST_GET_CARDS);
										}
									});
						}
					});

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				postDismissAndFinish();
			}
		}

	};
	
	/**
	 * Same flow as the cards handler, but on success it opens DriversActivity and logs the driver
	 * count.
	 */
	RequestManager.RequestListener getDriversHandler = new RequestManager.RequestListener()
	{
		
		public void requestFailed(final String error)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					dismissDialog();
					FlurryLog.addLog("ACTION_ACCOUNT_GET_DRIVERS", "RESULT", "FAIL");
					showDialog(error);
				}
			});
		}

		public void requestSuccessed(final String response)
		{
			try
			{
				JSONObject json = new JSONObject(response);
				if(handleError(json)) return;
				JSONObject result = json.getJSONObject("result");
				boolean success = result.getBoolean("success");

				if (success)
				{
					JSONObject jdata = result.getJSONObject("data");
					final CustomerList customerlist = CustomerList
							.fromJson(jdata.toString());

					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							dismissDialog();
							Intent intent = new Intent(AccountFragment.this
									.getActivity(), DriversActivity.class);
							if(customerlist != null)
							{
								intent.putExtra(
									"KEY_CUSTOMER_INFO",
									customerlist.toJson());
								FlurryLog.addLog("ACTION_ACCOUNT_GET_DRIVERS", "RESULT", "SUCCESS", "COUNT", customerlist.getDrivers().size() + "");
							}
							startActivity(intent);
						}
					});

				}
				else
				{
					String errorMsg;
					if (result.has("error"))
					{
						JSONObject jError = result.getJSONObject("error");
						errorMsg = jError.getString("message");
						String errorCode = jError.getString("code");
						if("error.authentication.invalid".equalsIgnoreCase(errorCode))
						{
							MobileNowAccountManager.getInstance().clearAccountToken();
						}
					}
					else
					{
						errorMsg = AccountFragment.this.getResources()
								.getString(R.string.serviceErrorGenericMsg);
					}
					final String s = errorMsg;
					handler.post(new Runnable()
					{
						public void run()
						{
							dismissDialog();
							FlurryLog.addLog("ACTION_ACCOUNT_GET_DRIVERS", "RESULT", "FAIL");
							showDialog(
									getResources().getString(R.string.error), s, null, new DialogInterface.OnClickListener() {						
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startLoginForResult(AccountLoginActivity.REQUEST_GET_DRIVERS);
										}
									});
						}
					});

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				postDismissAndFinish();
			}
		}

	};
	
	/**
	 * Same flow as the cards handler, except that the data is parsed as a BillGroupList and handed
	 * to InvoicesActivity under its own key.
	 */
	RequestManager.RequestListener getInvoicesHandler = new RequestManager.RequestListener()
	{
		
		public void requestFailed(final String error)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					dismissDialog();
					FlurryLog.addLog("ACTION_ACCOUNT_GET_INVOICES", "RESULT", "FAIL");
					showDialog(error);
				}
			});
		}

		public void requestSuccessed(final String response)
		{
			try
			{
				JSONObject json = new JSONObject(response);
				if(handleError(json)) return;
				JSONObject result = json.getJSONObject("result");
				boolean success = result.getBoolean("success");

				if (success)
				{
					JSONObject jdata = result.getJSONObject("data");
					final BillGroupList invoicelist = BillGroupList
							.fromJson(jdata.toString());

					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							dismissDialog();
							FlurryLog.addLog("ACTION_ACCOUNT_GET_INVOICES", "RESULT", "SUCCESS");
							Intent intent = new Intent(AccountFragment.this
									.getActivity(), InvoicesActivity.class);
							if(invoicelist != null)
							{
								intent.putExtra(
									"KEY_INVOICE_INFO",
									invoicelist.toJson());
							}
							// instanceof is also false when nothing is selected, so the id extra
							// is added only when there is a selection. With the first entry
							// chosen, "-1" is passed.
							if (billgroupspinner.getSelectedItem() instanceof BillGroup) {
								String selectedId = ((BillGroup)billgroupspinner.getSelectedItem()).id;
								intent.putExtra("KEY_CURRENT_BILLGROUP_ID", selectedId);
							}
							startActivity(intent);
						}
					});

				}
				else
				{
					String errorMsg;
					if (result.has("error"))
					{
						JSONObject jError = result.getJSONObject("error");
						errorMsg = jError.getString("message");
						String errorCode = jError.getString("code");
						if("error.authentication.invalid".equalsIgnoreCase(errorCode))
						{
							MobileNowAccountManager.getInstance().clearAccountToken();
						}
					}
					else
					{
						errorMsg = AccountFragment.this.getResources()
								.getString(R.string.serviceErrorGenericMsg);
					}
					final String s = errorMsg;
					handler.post(new Runnable()
					{
						public void run()
						{
							dismissDialog();
							FlurryLog.addLog("ACTION_ACCOUNT_GET_INVOICES", "RESULT", "FAIL");
							showDialog(
									getResources().getString(R.string.error), s, null, new DialogInterface.OnClickListener() {						
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startLoginForResult(AccountLoginActivity.REQUEST_GET_INVOICES);
										}
									});
						}
					});

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				postDismissAndFinish();
			}
		}

	};
	
	public static AccountFragment newInstance()
	{
		AccountFragment fragment = new AccountFragment();
		return fragment;
	}
	
	/**
	 * The listener given here is the one finishAccountFragment uses; the no-argument factory
	 * leaves it to be taken from the activity later.
	 */
	public static AccountFragment newInstance(FragmentListener fragmentListener)
	{
		AccountFragment fragment = new AccountFragment();
		fragment.setFragmentListener(fragmentListener);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.account_main, container, false);
		billgroupspinner = (Spinner) findViewById(R.id.billgroupspinner);

		// A restored list fills the spinner and counts at once. getAccountSummary below still runs
		// and replaces them when its reply arrives.
		if(savedInstanceState != null && savedInstanceState.getString(KEY_BILLGROUP_INFO ) != null)
		{
			billgroup = BillGroupList.fromJson(savedInstanceState.getString(KEY_BILLGROUP_INFO));
			initBillGroups(billgroup);
			populate(billgroup);
		}

		this.findViewById(R.id.cards).setOnClickListener(this);
		this.findViewById(R.id.drivers).setOnClickListener(this);
		// The invoice row is shown, and gets a click listener, only when the app profile enables
		// invoices; otherwise it takes no space.
		if ( AppProfile.getInstance().isInvoiceAvaialble() ){
			this.findViewById(R.id.invoices).setVisibility(View.VISIBLE);
			this.findViewById(R.id.invoices).setOnClickListener(this);
		}
		else
		{
			this.findViewById(R.id.invoices).setVisibility(View.GONE);
		}
		
	    FlurryLog.addLog("VIEW_ACCOUNT_SUMMARY");
		this.setHasOptionsMenu(true);
		// Runs on every view creation, including after a restore, so the summary is fetched again
		// each time.
		getAccountSummary();
		return rootView;
	}
	  
	@Override  
	public void onSaveInstanceState(Bundle outState) 
	{		
		if(billgroup != null)
		{
			// The list is written only once loaded; a null list leaves the key absent, and the
			// restore check in onCreateView then skips it.
			outState.putString(KEY_BILLGROUP_INFO, billgroup.toJson()) ;
		}
		outState.putString("KEY_TMP", "TAG");
		super.onSaveInstanceState(outState);
	}

	// Request codes: 1 = account summary, 2 = cards, 3 = drivers, 4 = invoices
	private void startLoginForResult(int requestCode)
	{
		Intent intent = new Intent(this.getActivity(), AccountLoginActivity.class);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Needs a login before it fetches anything. An expired token is cleared first, and the login
	 * result comes back through onActivityResult. Otherwise the token time is refreshed and the
	 * summary is requested with the stored name and token.
	 */
	private void getAccountSummary()
	{
		if (MobileNowAccountManager.getInstance().needLogin())
		{
			if (MobileNowAccountManager.getInstance().isTokenExpired())
			{
				MobileNowAccountManager.getInstance().clearAccountToken();
				FlurryLog.addLog("ACTION_ACCOUNT_TOKEN_EXPIRED");
			}
			// While login is pending, the content and the menu are hidden. Any reply for request
			// code 1 makes them visible again.
			rootView.setVisibility(View.INVISIBLE);
			setHasOptionsMenu(false);
			Intent intent = new Intent(this.getActivity(), AccountLoginActivity.class);
			startActivityForResult(intent, AccountLoginActivity.REQUEST_GET_ACCOUNT);
		}
		else
		{
			MobileNowAccountManager.getInstance().refreshTokenTime();
			this.showProgressDialog(R.string.waiting, false);
			String accountname = MobileNowAccountManager.getInstance()
					.getAccountName();
			String token = MobileNowAccountManager.getInstance()
					.getAccountToken();
			Proxyer.getInstance()
					.getAccount(accountname, token, getAccountHandler);
		}
	}
	
	/**
	 * An expired token is cleared, and an info dialog asks for a new login. Any other case that
	 * needs login opens the login screen directly. Both paths rely on idsToGetCards having been
	 * set beforehand so the request can be repeated.
	 */
	private void getCards(List<String> ids)
	{
		if (MobileNowAccountManager.getInstance().needLogin())
		{
			if (MobileNowAccountManager.getInstance().isTokenExpired())
			{
				MobileNowAccountManager.getInstance().clearAccountToken();
				FlurryLog.addLog("ACTION_ACCOUNT_TOKEN_EXPIRED");
				this.showDialog(getResources().getString(R.string.info), getResources().getString(R.string.session_expire_warning), null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startLoginForResult(AccountLoginActivity.REQUEST_GET_CARDS);
					}
				});
			}
			else
			{
				startLoginForResult(AccountLoginActivity.REQUEST_GET_CARDS);
			}
		}
		else
		{
			String accountname = MobileNowAccountManager.getInstance()
					.getAccountName();
			String token = MobileNowAccountManager.getInstance()
					.getAccountToken();
			MobileNowAccountManager.getInstance().refreshTokenTime();
			this.showProgressDialog(R.string.waiting, false);
			// The reply goes to getCardsHandler, which dismisses the progress dialog shown just
			// above.
			Proxyer.getInstance().getCards(accountname, token, ids,
					getCardsHandler);
		}
	}
	
	/**
	 * Follows the same login-or-request branching as getCards, with the drivers request code and
	 * handler.
	 */
	private void getDrivers(List<String> ids)
	{
		if (MobileNowAccountManager.getInstance().needLogin())
		{
			
			if (MobileNowAccountManager.getInstance().isTokenExpired())
			{
				MobileNowAccountManager.getInstance().clearAccountToken();
				FlurryLog.addLog("ACTION_ACCOUNT_TOKEN_EXPIRED");
				this.showDialog(getResources().getString(R.string.info), getResources().getString(R.string.session_expire_warning), null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startLoginForResult(AccountLoginActivity.REQUEST_GET_DRIVERS);
					}
				});
			}
			else
			{
				startLoginForResult(AccountLoginActivity.REQUEST_GET_DRIVERS);
			}
		}
		else
		{
			MobileNowAccountManager.getInstance().refreshTokenTime();
			String accountname = MobileNowAccountManager.getInstance()
					.getAccountName();
			String token = MobileNowAccountManager.getInstance()
					.getAccountToken();
			this.showProgressDialog(R.string.waiting, false);
			Proxyer.getInstance().getDrivers(accountname, token, ids,
					getDriversHandler);
		}
	}
	
	/**
	 * Follows the same login-or-request branching as getCards, with the invoices request code and
	 * handler.
	 */
	private void getInvoices(List<String> ids)
	{
		if (MobileNowAccountManager.getInstance().needLogin())
		{
			if (MobileNowAccountManager.getInstance().isTokenExpired())
			{
				MobileNowAccountManager.getInstance().clearAccountToken();
				FlurryLog.addLog("ACTION_ACCOUNT_TOKEN_EXPIRED");
				this.showDialog(getResources().getString(R.string.info), getResources().getString(R.string.session_expire_warning), null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startLoginForResult(AccountLoginActivity.REQUEST_GET_INVOICES);
					}
				});
			}
			else
			{
				startLoginForResult(AccountLoginActivity.REQUEST_GET_INVOICES);
			}
		}
		else
		{
			MobileNowAccountManager.getInstance().refreshTokenTime();
			String accountname = MobileNowAccountManager.getInstance()
					.getAccountName();
			String token = MobileNowAccountManager.getInstance()
					.getAccountToken();
			this.showProgressDialog(R.string.waiting, false);
			Proxyer.getInstance().getInvoices(accountname, token, ids,
					getInvoicesHandler);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK runs a follow-up request. Any other result for request code 1 just shows
		// the view and menu that getAccountSummary hid.
		if (resultCode != getActivity().RESULT_OK && requestCode == AccountLoginActivity.REQUEST_GET_ACCOUNT)
		{
			rootView.setVisibility(View.VISIBLE);
			this.setHasOptionsMenu(true);
		}
		// Follow-up requests use the ids that onClick stored, so a login started from one of the
		// detail flows resumes that flow.
		if (resultCode == getActivity().RESULT_OK)
		{
			if( requestCode == AccountLoginActivity.REQUEST_GET_ACCOUNT)
			{
				rootView.setVisibility(View.VISIBLE);
				this.setHasOptionsMenu(true);
				// Extras from the login activity can supply the list directly. billgroup is
				// cleared first, so if the extra is missing it stays null and the spinner is not
				// rebuilt. With no data at all, the summary is fetched over the network.
				if(data != null)
				{
					billgroup = null;
					Bundle bundle = data.getExtras();
					if(bundle != null && bundle.getString(AccountFragment.KEY_BILLGROUP_INFO) != null)
					{
						billgroup = BillGroupList.fromJson(bundle.getString(AccountFragment.KEY_BILLGROUP_INFO));
						initBillGroups(billgroup);
						populate(billgroup);
					}
				}
				else
				{
					getAccountSummary();
				}
				
			}
			else if (requestCode == AccountLoginActivity.REQUEST_GET_CARDS)
			{
				getCards(idsToGetCards);
			}
			else if (requestCode == AccountLoginActivity.REQUEST_GET_DRIVERS)
			{
				getDrivers(idsToGetDrivers);
			}
			else if (requestCode == AccountLoginActivity.REQUEST_GET_INVOICES)
			{
				getInvoices(idsToGetInvoices);
			}
			
			
		}
	}
	
	 /**
	  * Builds the spinner entries: the "all" entry first, then each group in order. The selection
	  * listener captures the list passed in. For groups A and B, the spinner holds [All, A, B];
	  * choosing B fills the counts from a one-item list holding only B.
	  */
	 private void initBillGroups(final BillGroupList group)
	    {
	    	
	    	ArrayList<BillGroup> bgroup = new ArrayList<BillGroup>();
	    	BillGroup all = new BillGroup();
	    	all.id = ID_ALL_BILL_GROUP;
	    	all.name = getResources().getString(R.string.all_bill_group);
	    	bgroup.add(all);
	    	// A null list, or null groups, still yields a spinner with just the "all" entry.
	    	if(group != null && group.billGroups != null) {
	    		for (int i = 0; i < group.billGroups.size(); i++)
		    	{
		    		bgroup.add(group.billGroups.get(i));
		    	}
	    	}
	    	
	    	 ArrayAdapter<BillGroup> adapter = new ArrayAdapter<BillGroup>(this.getActivity(),
	    			 android.R.layout.simple_spinner_item , bgroup);
		    	adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		    	billgroupspinner.setAdapter(adapter);
		    	
		    	billgroupspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						BillGroup item = (BillGroup)parent.getItemAtPosition(position);
						// Each selection counts as activity and refreshes the token time.
						MobileNowAccountManager.getInstance().refreshTokenTime();
						if(AccountFragment.ID_ALL_BILL_GROUP.equals(item.id))
						{
							// Shows the totals of the list captured when the adapter was built,
							// not whatever the billgroup field holds later.
							populate(group);
						}
						else
						{
							BillGroupList newlist = new BillGroupList();
							ArrayList<BillGroup> list = new ArrayList<BillGroup>();
							list.add(item);
							newlist.billGroups = list;
							populate(newlist);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
		    	});
	    }
	
	/**
	 * Writes the three counts as text. A null list leaves the old values on screen, and missing
	 * views are skipped. The invoice count is updated only when invoices are enabled.
	 */
	private void populate(BillGroupList billgroup)
	{
		
		if (billgroup != null)
		{
			TextView cards = ((TextView) findViewById(R.id.cardsvalue));
			if (cards != null)
				cards.setText("" + billgroup.getNumberOfCards());
			
			if ( AppProfile.getInstance().isInvoiceAvaialble()){
				TextView invoices = ((TextView) findViewById(R.id.invoicesvalue));
				if (invoices != null)
					invoices.setText("" + billgroup.getNumberOfInvoices());
			}
			
			
			TextView drivers = ((TextView) findViewById(R.id.driversvalue));
			if (drivers != null)
				drivers.setText("" + billgroup.getNumberOfDrivers());
		}

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		// API 11 (Honeycomb) and later get the action bar variant
		if (Build.VERSION.SDK_INT >= 11)
		{
			menuInflater
					.inflate(R.menu.account_logout_menu, menu);
		}
		else
		{
			menuInflater
					.inflate(R.menu.account_logout_olderos_menu, menu);
		}
		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
	/**
	 * Closes the progress and leaves this fragment on the UI thread, for the network callbacks.
	 */
	private void postDismissAndFinish()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				dismissDialog();
				finishAccountFragment();
			}
		});
	}

	private void finishAccountFragment()
	{
		// When no listener was set, the host activity must implement FragmentListener, because the
		// cast here throws otherwise.
		if(mFragmentListener == null)
		{
			mFragmentListener = (FragmentListener)getActivity();
		}
		mFragmentListener.onFragmentChanged(FragmentListener.MENU_ITEM_HOME);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    boolean handled = false;
	    if(item.getItemId() == R.id.action_logout) 
	    {
	    	// Logs out through the account manager, then sends the host to its home item.
	    	MobileNowAccountManager.getInstance().dologout();
	    	finishAccountFragment();
	        handled = true;
	    }
	    else if (item.getItemId() == android.R.id.home) 
	    {
	    	finishAccountFragment();
	        handled = true;
	    }
	    return handled;
	}

	private List<String> idsToGetCards;
	private List<String> idsToGetDrivers;
	private List<String> idsToGetInvoices;
	
	/**
	 * Inspects a top-level "error" key. It returns true only after reading both message and code
	 * and posting a dialog. If either is missing, the exception is printed and false lets the
	 * caller go on to parse result.
	 */
	boolean handleError(JSONObject result)
	{
		if (result.has("error"))
		{
			try
			{
				JSONObject jError = result.getJSONObject("error");
				String errorMsg = jError.getString("message");
				String errorCode = jError.getString("code");
				
				final String message = "Server reported an error. \n" + "Error message: " + errorMsg + "\n" + "Error code: " + errorCode;
				handler.post(new Runnable()
				{
					public void run()
					{
						dismissDialog();
						showDialog("Error", message);
					}
				});
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}			
		}
		return false;
	}
	
	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		if (viewId == R.id.cards)
        {
        	// Collects ids for the request. With the "all" entry selected and a list loaded, it
        	// uses every customer id in the list; otherwise it uses the selected group's ids; with
        	// no selection the list stays empty. The ids are stored before the call so a login can
        	// repeat it.
        	BillGroup item = (BillGroup)billgroupspinner.getSelectedItem();
        	List<String> ids = new ArrayList<String>();
    		if( billgroup != null &&  item.id == ID_ALL_BILL_GROUP)
    		{
    			ids = billgroup.getCustomerIds();
    		}
    		else if (item != null)
    		{
    			ids = item.getCustomerIds();
    		}
    		idsToGetCards = ids;
    		getCards(ids);
        }
		else if (viewId == R.id.drivers)
        {
        	BillGroup item1 = (BillGroup)billgroupspinner.getSelectedItem();
        	List<String> ids1 = new ArrayList<String>();
    		if( billgroup != null &&  item1.id == AccountFragment.ID_ALL_BILL_GROUP)
    		{
    			ids1 = billgroup.getCustomerIds();
    		}
    		else if (item1 != null)
    		{
    			ids1 = item1.getCustomerIds();
    		}
    		idsToGetDrivers = ids1;
    		getDrivers(ids1);
        }
		else if (viewId == R.id.invoices)
        {
            // Invoice ids always come from the whole loaded list, whatever the spinner shows. The
            // selected group reaches InvoicesActivity only through the id extra in the handler.
            List<String> ids2 = new ArrayList<String>();
    		if( billgroup != null )
    		{
    			ids2 = billgroup.getIds();
    		}
    		idsToGetInvoices = ids2;
    		getInvoices(ids2);
        }
	}
	
	@Override
	public boolean isEnableBack() {
		// Returns false on every call.
		return false;
	}

}
