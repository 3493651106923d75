/*
 * Shows invoice figures for one bill group at a time, and a spinner switches between the account's
 * bill groups. The group list and the chosen group id arrive as JSON and a string in the intent,
 * or in saved state. They are written back out on rotation. Choosing a group records its id in
 * selectedGroup and fills the balance, credit, due amount and due date views from that group's
 * invoice.
 */
package com.solbemex.fleetpro.common.account;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.BillGroup;
import com.solbemex.fleetpro.common.account.model.BillGroupList;
import com.solbemex.fleetpro.common.account.model.Invoice;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.util.Util;

public class InvoicesActivity extends BaseActivity {
	public static final String KEY_INVOICE_INFO = "KEY_INVOICE_INFO";	
	public static final String KEY_CURRENT_BILLGROUP_ID = "KEY_CURRENT_BILLGROUP_ID";
	private BillGroupList invoices = null;
	private Spinner invoicespinner;
	/**
	 * The id of the chosen bill group, held as a string; it may become null when the intent or
	 * saved state has none.
	 */
	public String selectedGroup="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_invoices);
		invoicespinner= (Spinner) findViewById(R.id.invoicespinner);
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.getString(InvoicesActivity.KEY_INVOICE_INFO) != null){
			invoices = BillGroupList.fromJson(extras.getString(InvoicesActivity.KEY_INVOICE_INFO));
			selectedGroup = extras.getString(InvoicesActivity.KEY_CURRENT_BILLGROUP_ID);
			if(invoices != null && invoices.billGroups.size() > 0){
				initInvoices(invoices);				
				// The first invoice is shown only when the profile flag allows it. selectedGroup
				// is parsed with Integer.valueOf, so it must be numeric.
				if(AppProfile.getInstance().isInvoiceAvaialble() && selectedGroup != null){
					populate(invoices.getInvoice(Integer.valueOf(selectedGroup)));
				}
			}
		}else if(savedInstanceState!=null&&savedInstanceState.getString(KEY_INVOICE_INFO)!=null){		
			invoices = BillGroupList.fromJson(savedInstanceState.getString(KEY_INVOICE_INFO));
			selectedGroup = savedInstanceState.getString(InvoicesActivity.KEY_CURRENT_BILLGROUP_ID);
			if(invoices != null && invoices.billGroups.size() > 0){
				initInvoices(invoices);
				if(AppProfile.getInstance().isInvoiceAvaialble() && selectedGroup != null){
					populate(invoices.getInvoice(Integer.valueOf(selectedGroup)));
				}
			}
		}	
		Util.setUpActionBar(this);

		FlurryLog.addLog("VIEW_ACCOUNT_INVOICES");
	}

	/**
	 * Preselects the spinner row whose id equals selectedGroup before attaching the listener. The
	 * listener shows an invoice whenever a group is chosen, without checking the profile flag.
	 */
	private void initInvoices(BillGroupList invoicelist){	
		ArrayAdapter<BillGroup> adapter = new ArrayAdapter<BillGroup>(this,
				android.R.layout.simple_spinner_item, 
				invoicelist.billGroups);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		invoicespinner.setAdapter(adapter);
		for(int i=0;i<invoicelist.billGroups.size();i++){
			if(selectedGroup!=null&&selectedGroup.equals(invoicelist.billGroups.get(i).id)){
				invoicespinner.setSelection(i);
				break;
			}
		}
		invoicespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				BillGroup item = (BillGroup)parent.getItemAtPosition(position);
				selectedGroup = item.id;
				populate(item.invoice);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(invoices!=null){
			outState.putString(KEY_INVOICE_INFO, invoices.toJson());
		}
		// Saved even when null, so a restore can also clear the selection.
		outState.putString(InvoicesActivity.KEY_CURRENT_BILLGROUP_ID, selectedGroup);
		super.onSaveInstanceState(outState);	
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null && savedInstanceState.getString(KEY_INVOICE_INFO) != null){
			invoices = BillGroupList.fromJson(savedInstanceState.getString(KEY_INVOICE_INFO));
		}
		// Overwrites whatever onCreate derived, reading the same key that onSaveInstanceState
		// wrote.
		selectedGroup = savedInstanceState.getString(InvoicesActivity.KEY_CURRENT_BILLGROUP_ID);
		super.onRestoreInstanceState(savedInstanceState);	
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
	/**
	 * Does nothing for a null invoice, which leaves the views as they were.
	 */
	private void populate(Invoice invoice){
		if(invoice!=null){
			TextView accountno=(TextView)findViewById(R.id.accountno);
			TextView currentbalance=(TextView)findViewById(R.id.currentBalance);
			TextView availablecredit=(TextView)findViewById(R.id.availableCredit);
			TextView paymentdue=(TextView)findViewById(R.id.paymentDue);
			TextView paymentduedate=(TextView)findViewById(R.id.paymentDueDate);		

			accountno.setText(invoice.accountNo);
			// Amounts are rounded to two decimals, so 12.5 shows as "$12.50"; String.format uses
			// the default locale, so the decimal mark follows the device.
			currentbalance.setText("$"+String.format("%.2f", invoice.currentBalance));
			availablecredit.setText("$"+String.format("%.2f",invoice.availableCredit));
			paymentdue.setText("$"+String.format("%.2f", invoice.paymentDue));
			// The due date is set only when non-blank. Otherwise the view is cleared.
			if(invoice.paymentDueDate!=null&&invoice.paymentDueDate.trim().length()>0){
				paymentduedate.setText(invoice.getPaymentDueDateDateStr());
			}else{
				paymentduedate.setText("");
			}
		}
	}


}
