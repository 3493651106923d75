/*
 * Fills list rows for invoices with the account number, the current balance, the available credit
 * and the payment due date. The due date appears twice: formatted in one view and as the raw
 * string in another. Row views are found once, cached in a holder stored in the row's tag and
 * reused when rows are recycled.
 */
package com.solbemex.fleetpro.common.account.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.account.model.Invoice;

import java.util.List;

public class InvoiceListAdapter extends ArrayAdapter<Invoice> {
	private int mTextViewResourceId;
	private Context mContext;
	private List<Invoice> mInvoices; 
	
	public InvoiceListAdapter(Context context, int textViewResourceId, List<Invoice> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mTextViewResourceId = textViewResourceId;
		mInvoices = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CardHolder holder = null;
		if (v == null) {
			v = View.inflate(mContext, mTextViewResourceId, null);
			holder = new CardHolder();
			holder.accountno = (TextView) v.findViewById(R.id.accountno);
			holder.currentbalance = (TextView) v.findViewById(R.id.currentBalance);
			holder.availablecredit = (TextView) v.findViewById(R.id.availableCredit);
			holder.paymentdue = (TextView) v.findViewById(R.id.paymentDue);
			holder.paymentduedate = (TextView) v.findViewById(R.id.paymentDueDate);
			// Caching the holder lets recycled rows skip the findViewById calls.
			v.setTag(holder);
		} else {
			holder = (CardHolder) v.getTag();
		}

		Invoice item = mInvoices.get(position);
		if (item != null) {
			holder.accountno.setText(item.accountNo);
			// Balance and credit are turned into text by string concatenation, with no formatting
			// applied here.
			holder.currentbalance.setText(item.currentBalance + "");
			holder.availablecredit.setText(item.availableCredit + "");
			// Formatting runs only for non-blank due dates. A null or blank value leaves the
			// paymentdue view's text cleared.
			if (item.paymentDueDate != null && item.paymentDueDate.trim().length() > 0) {
				holder.paymentdue.setText(item.getPaymentDueDateDateStr());
			} else {
				holder.paymentdue.setText("");
			}
			// Shows the unformatted due date string; a null value leaves this TextView empty.
			holder.paymentduedate.setText(item.paymentDueDate);
		}
		return v;
	}
	
	/**
	 * Caches the row's five TextViews; despite its name it holds invoice fields.
	 */
	class CardHolder {
		TextView accountno;
		TextView currentbalance;		
		TextView availablecredit;
		TextView paymentdue;
		TextView paymentduedate;
	}	
}
