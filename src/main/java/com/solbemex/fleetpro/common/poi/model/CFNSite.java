/*
 * Holds a fuel site as a Site plus a network type, and moves it between Android components through
 * a Parcel. writeToParcel writes the fields in a fixed order, then a deal flag byte, then a price
 * flag byte followed, when set, by the price list as JSON text. The private Parcel constructor
 * reads them back in the same order, so any field added or reordered must change in both places.
 * CREATOR is the hook Android uses to rebuild instances.
 */
package com.solbemex.fleetpro.common.poi.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solbemex.fleetpro.common.NetworkType;

import org.json.JSONObject;

public class CFNSite  extends Site implements Parcelable {

	/**
	 * Defaults to UNKNOWN so a site built with the no-arg constructor still has a type;
	 * writeToParcel calls getValue() on it, so it must not be null when parcelled.
	 */
	NetworkType networkType = NetworkType.UNKNOWN;
	
	public CFNSite(){
		
	}

	public CFNSite(int i_id, double i_latitude, double i_longitude,
			String i_name, String i_address, String i_city, String i_state,
			String i_zip, String i_phone, String i_hrs, String i_hwy,
			String i_exit, String i_brand, double i_distanceFromSearchPoint, int i_fuelTypes, int i_driveComforts, int i_truckSpecifics, int i_siteFacilities,NetworkType i_networkType) {
		super(i_id, i_latitude, i_longitude, i_name, i_address, i_city, i_state,
				i_zip, i_phone, i_hrs, i_hwy, i_exit, i_brand, i_distanceFromSearchPoint, i_fuelTypes, i_driveComforts, i_truckSpecifics, i_siteFacilities);
		this.networkType=i_networkType;
	}
	
	public CFNSite(CFNSite src) {
		super(src);
		this.networkType = src.networkType;
	}

	public NetworkType getNetworkType() {
		return networkType;
	}
	public void setNetworkType(NetworkType i_networkType) {
		this.networkType = i_networkType;
	}
	
	// ======== Parcelable implementation ===========
	public int describeContents() {	return 0;	}
	public void writeToParcel(Parcel out, int flags) {

		out.writeInt(id);
		out.writeDouble(latitude);
		out.writeDouble(longitude);

		out.writeString(name);
		out.writeString(address);
		out.writeString(city);
		out.writeString(state);
		out.writeString(zip);
		out.writeString(phoneNumber);
		out.writeString(hoursOfOperation);
		out.writeString(hwy);
		out.writeString(exitNo);
		out.writeString(brand);
		out.writeDouble(distanceFromSearchPoint);
		out.writeInt(fuelTypes);
		out.writeInt(driveComforts);
		out.writeInt(truckSpecifics);
		out.writeInt(siteFacilities);
		// Stored as its int value and turned back into a NetworkType with NetworkType.fromInt when
		// read.
		out.writeInt(networkType.getValue());
		
		if(hasDeal()) {
			out.writeByte((byte) 1);
		} else {
			out.writeByte((byte) 0);
		}

		// The flag byte tells the reader whether a JSON string follows, so a site without prices
		// writes no string at all.
		if (hasGasPrice()) {
			out.writeByte((byte)1);
			out.writeString(prices.toJSON().toString());
		}else {
			out.writeByte((byte)0);
		}
	}

	private CFNSite(Parcel in) {
		// Java evaluates arguments left to right, so the reads happen in parameter order, which
		// matches the write order in writeToParcel.
		this(
			in.readInt(),
			in.readDouble(),
			in.readDouble(),
			
			in.readString(),
			in.readString(),
			in.readString(),
			in.readString(),
			in.readString(),
			in.readString(),
			in.readString(),
			in.readString(),
			in.readString(),
			in.readString(),
			in.readDouble(),
			in.readInt(),
			in.readInt(),
			in.readInt(),
			in.readInt(),
			NetworkType.fromInt(in.readInt()));
		
		hasDeal = in.readByte() == 1;
		boolean hasPrice = in.readByte() == 1;
		if (hasPrice) {
			// The string has already been consumed before parsing, so a parse failure only prints
			// the error and leaves prices unassigned; the parcel position stays correct.
			try {
				prices = new GasPriceList(
						new JSONObject(in.readString())				
				);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static final Parcelable.Creator<CFNSite> CREATOR = new Parcelable.Creator<CFNSite>() {
        public CFNSite createFromParcel(Parcel in) {
            return new CFNSite(in);
        }

        public CFNSite[] newArray(int size) {
            return new CFNSite[size];
        }
    };
}
