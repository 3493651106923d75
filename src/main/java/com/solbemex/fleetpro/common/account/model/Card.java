/*
 * Holds one card, identified by a vehicle id and a name, with its status and last-transaction
 * details. It is passed between Android components as a Parcelable and stored as JSON through
 * Gson. A card counts as locked unless its status matches one of the two active codes, ignoring
 * case. writeToParcel and readFromParcel must handle fields in the same order, and CREATOR
 * rebuilds cards through the Parcel constructor. Cards sort by name, then description, then
 * vehicle id, while equality needs both vehicle id and name to match.
 */
package com.solbemex.fleetpro.common.account.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Card implements Parcelable,  Comparable<Card>, IGson{
    public String vehId;
    public String name;
    public String description;
    public String lastTransactionDate;
    public double lastTransactionGallons;
    public String status;
    /**
     * These are the two status values that isLocked treats as active; both comparisons ignore
     * case.
     */
    public final static String ACTIVE_IFLEET = "A";
    public final static String ACTIVE_FLEETNET = "ACTIVE";
    /**
     * Pattern used to parse the raw lastTransactionDate; the short pattern below is the display
     * form with month, day and two-digit year.
     */
    public static final String TRANSACTION_DATE_FROMAT="yyyy-MM-dd'T'hh:mm:ss";
    public static final String TRANSACTION_DATE_FROMAT_SHORT="MM/dd/yy";

    public Card() {

    }

    public Card(Parcel src) {
        readFromParcel(src);
    }

    @Override
    public boolean equals(Object o) {
        boolean res = true;
        if (this != o) {
            if (!(o instanceof Card)) {
                res = false;
            } else if (!(vehId.equals(((Card) o).vehId) && name.equals(((Card) o).name))) {
                res = false;
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return name;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Card fromJson(String jsonStr) {
        Card obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, Card.class);
        } catch (Exception e) {
            Log.d(Card.class.getName(), e.getMessage());
        }

        return obj;

    }

    /**
     * return true if Card locked
     */
    public boolean isLocked(){
        // A null status matches neither code, so a card with no status reads as locked, while
        // "active" in any letter case reads as unlocked.
        return !ACTIVE_IFLEET.equalsIgnoreCase(status) && !ACTIVE_FLEETNET.equalsIgnoreCase(status);
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel exactly, because Parcel values are read back
        // by position.
        dest.writeString(vehId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(lastTransactionDate);
        dest.writeDouble(lastTransactionGallons);
        dest.writeString(status);
    }

    public void readFromParcel(Parcel src){
        // Reads fields in the order writeToParcel wrote them; reordering either side shifts every
        // later field.
        vehId = src.readString();
        name = src.readString();
        description = src.readString();
        lastTransactionDate = src.readString();
        lastTransactionGallons = src.readDouble();
        status = src.readString();
    }

    /**
     * Reformats the stored timestamp into the short month/day/year form. If parsing fails,
     * including when the date is null, the raw string is returned unchanged, so the result may be
     * null.
     */
    public String getLastTransactionDateStr(){
        String lastTransactionDateStr = lastTransactionDate;
        SimpleDateFormat sdf = new SimpleDateFormat(TRANSACTION_DATE_FROMAT, Locale.US);
        SimpleDateFormat sdfShort = new SimpleDateFormat(TRANSACTION_DATE_FROMAT_SHORT, Locale.US);
        try{
            java.util.Date transactionDate = sdf.parse(lastTransactionDate);
            lastTransactionDateStr = sdfShort.format( transactionDate );
        }catch (Exception e){
            // unparsable date: keep the raw value
        }
        return lastTransactionDateStr;
    }

    public boolean hasLastTransactionDate(){
        // True only for a non-null value that still has characters after trimming.
        return null!=lastTransactionDate
                && lastTransactionDate.trim().length()!=0;
    }

    public static final  Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {

        @Override
        public Card createFromParcel(Parcel source) {
            // Android calls this to rebuild a card from a Parcel written by writeToParcel.
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    /**
     * First check is if name is the same. If name are same then check description is same.
     */
    @Override
    public int compareTo(Card another) {
        // Name decides only when both names are set and differ. Description is tried next under
        // the same rule, and vehId breaks any remaining tie. Example: cards named A and B order by
        // name, while two cards both named A fall through to description.
        if (name != null && another.name != null && !name.equals(another.name)) {
            return name.compareTo(another.name);
        } else if (description != null && another.description != null && !description.equals(another.description)) {
            return description.compareTo(another.description);
        } else {
            return vehId.compareTo(another.vehId);
        }

    }
}
