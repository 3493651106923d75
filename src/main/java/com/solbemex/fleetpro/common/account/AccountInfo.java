/*
 * Holds an account summary (id, card, invoice and driver counts, and outstanding balance) and
 * passes it between Android components as a Parcel, or builds it from a JSON object. The Parcel
 * constructor must read the fields in the same order writeToParcel writes them: a long, three
 * ints, then a double. fromJSON fills only the keys that are present, so absent keys leave their
 * fields at zero.
 */
package com.solbemex.fleetpro.common.account;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AccountInfo implements Parcelable {

    /**
     * JSON keys read by fromJSON; the customerId key fills the id field.
     */
    public static final String CUSTOMER_ID = "customerId";
    public static final String NUMBER_OF_CARDS = "numberOfCards";
    public static final String NUMBER_OF_INVOICES = "numberOfInvoices";
    public static final String NUMBER_OF_DRIVERS = "numberOfDrivers";
    public static final String OUT_OF_STANDING_BALANCE = "outstandingBalance";

    protected long id;
    protected int numberOfCards;
    protected int numberOfInvoices;
    protected int numberOfDrivers;
    protected double outstandingBalance;

    public AccountInfo() {}

    /**
     * The balance arrives as a float and is widened to double when assigned.
     */
    public AccountInfo(long _id,int _numberOfCards, int _numberOfInvoices, int _numberOfDrivers, float _outstandingBalance) {
        id = _id;
        numberOfCards = _numberOfCards;
        numberOfInvoices = _numberOfInvoices;
        numberOfDrivers = _numberOfDrivers;
        outstandingBalance = _outstandingBalance;
    }

    /**
     * Reads the fields back in the exact order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    public AccountInfo(Parcel in) {
        id = in.readLong();
        numberOfCards = in.readInt();
        numberOfInvoices = in.readInt();
        numberOfDrivers = in.readInt();
        outstandingBalance = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(numberOfCards);
        dest.writeInt(numberOfInvoices);
        dest.writeInt(numberOfDrivers);
        dest.writeDouble(outstandingBalance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR so Android can rebuild single instances and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        public AccountInfo createFromParcel(Parcel in) {
            return new AccountInfo(in);
        }

        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }

    };

    /**
     * If a getter throws on a wrongly typed value, parsing stops there; fields set before it keep
     * their values, later ones stay zero, and the partly filled object is still returned.
     */
    public static AccountInfo fromJSON(JSONObject src) {
        AccountInfo result =null;

        try {
            result = new AccountInfo();

            if (src.has(CUSTOMER_ID)) {
                result.id = src.getLong(CUSTOMER_ID);
            }

            if (src.has(NUMBER_OF_CARDS)) {
                result.numberOfCards = src.getInt(NUMBER_OF_CARDS);
            }

            if (src.has(NUMBER_OF_INVOICES)) {
                result.numberOfInvoices = src.getInt(NUMBER_OF_INVOICES);
            }

            if (src.has(NUMBER_OF_DRIVERS)) {
                result.numberOfDrivers = src.getInt(NUMBER_OF_DRIVERS);
            }

            if (src.has(OUT_OF_STANDING_BALANCE)) {
                result.outstandingBalance = src.getDouble(OUT_OF_STANDING_BALANCE);
            }

        } catch (Exception e) {}

        return result;
    }
}
