/*
 * Holds an account's balance figures and payment due date, passed between Android components as a
 * Parcelable and stored as JSON through Gson. writeToParcel and readFromParcel must keep the same
 * field order, and CREATOR rebuilds instances through the Parcel constructor. The due date is
 * turned into a short month/day/year string for display, with fallbacks when it cannot be parsed.
 * Invoices sort by account number, then by account id.
 */
package com.solbemex.fleetpro.common.account.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Invoice implements IGson, Parcelable, Comparable<Invoice> {
    public int accountId;
    public String accountNo;
    public double currentBalance;
    public double availableCredit;
    public double paymentDue;
    public String paymentDueDate;
    /**
     * Pattern used to parse the raw paymentDueDate: month/day/year, 12-hour time and an AM/PM
     * marker, read with the US locale.
     */
    public static final String TRANSACTION_DATE_FROMAT = "MM/dd/yyyy hh:mm:ss a";
    public static final String TRANSACTION_DATE_FROMAT_SHORT = "MM/dd/yy";


    public Invoice() {

    }

    public Invoice(Parcel src) {
        readFromParcel(src);
    }

    public void readFromParcel(Parcel src) {
        // Order matches writeToParcel: an int, a string, three doubles, then a string.
        accountId = src.readInt();
        accountNo = src.readString();
        currentBalance = src.readDouble();
        availableCredit = src.readDouble();
        paymentDue = src.readDouble();
        paymentDueDate = src.readString();
    }

    @Override
    public String toString() {
        return accountNo;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Invoice fromJson(String jsonStr) {
        Invoice obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, Invoice.class);
        } catch (Exception e) {
            Log.d(Invoice.class.getName(), e.getMessage());
        }

        return obj;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountId);
        dest.writeString(accountNo);
        dest.writeDouble(currentBalance);
        dest.writeDouble(availableCredit);
        dest.writeDouble(paymentDue);
        dest.writeString(paymentDueDate);
    }

    public static final Parcelable.Creator<Invoice> CREATOR = new Parcelable.Creator<Invoice>() {

        @Override
        public Invoice createFromParcel(Parcel source) {
            return new Invoice(source);
        }

        @Override
        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };

    /**
     * Returns the short date when parsing succeeds. On failure it keeps the text up to and
     * including the first space, or the whole raw value if there is no space. Null becomes an
     * empty string, so callers never get null. Example: "abc def" becomes "abc ".
     */
    public String getPaymentDueDateDateStr() {
        String paymentDueDateStr = paymentDueDate;
        SimpleDateFormat sdf = new SimpleDateFormat(TRANSACTION_DATE_FROMAT, Locale.US);
        SimpleDateFormat sdfShort = new SimpleDateFormat(TRANSACTION_DATE_FROMAT_SHORT, Locale.US);
        try {
            java.util.Date transactionDate = sdf.parse(paymentDueDate);
            paymentDueDateStr = sdfShort.format(transactionDate);
        } catch (Exception e) {
            // unparsable date: keep the part up to the first space
            if (paymentDueDateStr != null && paymentDueDateStr.indexOf(' ') != -1) {
                paymentDueDateStr = paymentDueDate.substring(0, paymentDueDateStr.indexOf(' ') + 1);
            }
        }
        if (paymentDueDateStr == null) {
            paymentDueDateStr = "";
        }

        return paymentDueDateStr;
    }

    @Override
    public int compareTo(Invoice another) {
        // Account numbers decide only when both are set and differ; otherwise the difference of
        // the account ids gives the order, so ids 5 and 9 give -4.
        if (accountNo != null && another.accountNo != null && !accountNo.equals(another.accountNo)) {
            return accountNo.compareTo(another.accountNo);
        } else {
            return accountId - another.accountId;
        }
    }
}
