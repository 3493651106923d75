/*
 * Holds one point-of-interest site: its coordinates, postal details, highway location, brand,
 * integer feature codes, distance from the search origin, an optional price list and a deal flag.
 * Besides getters and setters, it derives a map point, a two-line address, a branded flag, the
 * live distance from the last GPS fix, and a formatted price for the fuel type chosen in
 * SiteDealManager preferences. Two sites are equal whenever their ids match, whatever their other
 * fields hold, and hashCode follows the id alone.
 */
package com.solbemex.fleetpro.common.poi.model;

import android.location.Location;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.util.Util;
import com.google.android.maps.GeoPoint;

/**
 * Java model for managing the sites locations
 */
public class Site {

    static final String TAG = "com.sesc.android.cfn.entity.Site";

    int id;
    double latitude;
    double longitude;
    /**
     * String fields start empty, so sites from the id-only or no-arg constructors format as blank
     * text rather than "null"; the full constructor stores whatever it is given, null included.
     */
    String name = "";
    String address = "";
    String city = "";
    String state = "";
    String zip = "";
    String phoneNumber = "";
    String hoursOfOperation = "";
    String hwy = "";
    String exitNo = "";
    String brand = "";
    /**
     * Distance supplied with the search result, stored as given and never recomputed; getDistance
     * instead measures from the current GPS fix.
     */
    double distanceFromSearchPoint;
    int fuelTypes;
    int driveComforts;
    int truckSpecifics;
    int siteFacilities;
    GasPriceList prices;
    boolean hasDeal;

    public Site(int id) {
        this.id = id;
    }

    public Site() {
    }

    /**
     * Leaves prices null and hasDeal false; set them afterwards with setGasPrice and setHasDeal.
     */
    public Site(int id, double latitude, double longitude, String name,
            String address, String city, String state, String zip, String phoneNumber,
            String hoursOfOperation, String hwy, String exitNo, String brand,
            double distanceFromSearchPoint, int fuelTypes, int driveComforts,
            int truckSpecifics, int siteFacilities) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;

        this.name = name;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.phoneNumber = phoneNumber;
        this.hoursOfOperation = hoursOfOperation;
        this.hwy = hwy;
        this.exitNo = exitNo;
        this.brand = brand;

        this.distanceFromSearchPoint = distanceFromSearchPoint;
        this.fuelTypes = fuelTypes;
        this.driveComforts = driveComforts;
        this.truckSpecifics = truckSpecifics;
        this.siteFacilities = siteFacilities;
    }
    /**
     * Copies field by field; prices is assigned the same GasPriceList object as src, so changes
     * made through that list show in both sites.
     */
    public Site(Site src) {
        this.id = src.id;
        this.latitude = src.latitude;
        this.longitude = src.longitude;

        this.name = src.name;
        this.address = src.address;
        this.city = src.city;
        this.state = src.state;
        this.zip = src.zip;
        this.phoneNumber = src.phoneNumber;
        this.hoursOfOperation = src.hoursOfOperation;
        this.hwy = src.hwy;
        this.exitNo = src.exitNo;
        this.brand = src.brand;

        this.distanceFromSearchPoint = src.distanceFromSearchPoint;
        this.fuelTypes = src.fuelTypes;
        this.driveComforts = src.driveComforts;
        this.truckSpecifics = src.truckSpecifics;
        this.siteFacilities = src.siteFacilities;

        this.prices = src.prices;
        this.hasDeal= src.hasDeal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public GeoPoint getGeoPoint() {
        // Converts degrees to integer microdegrees, with the cast truncating toward zero; e.g.
        // latitude 45.5 gives 45500000 and longitude -73.25 gives -73250000.
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressString()
    {
      // Address on the first line, then "city, state zip", e.g. "Springfield, IL 62701" on the
      // second.
      return getAddress() + "\n" + String.format("%s, %s %s", getCity(), getState(), getZip());
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHoursOfOperation() {
        return hoursOfOperation;
    }

    public void setHoursOfOperation(String hoursOfOperation) {
        this.hoursOfOperation = hoursOfOperation;
    }

    public String getHwy() {
        return hwy;
    }

    public void setHwy(String hwy) {
        this.hwy = hwy;
    }

    public String getExitNo() {
        return exitNo;
    }

    public void setExitNo(String exitNo) {
        this.exitNo = exitNo;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public boolean getIsBranded() {
        // Unbranded when brand is null, blank after trimming, or equal, ignoring case, to "-" or
        // "Unbranded"; those two comparisons use the untrimmed text, so " - " counts as branded.
        return brand == null || brand.trim().length() == 0 || brand.equalsIgnoreCase("-") || brand.equalsIgnoreCase("Unbranded") ? false
                : true;
    }

    /**
     * Boxed from the primitive field, so unlike getDistance this never returns null.
     */
    public Double getDistanceFromSearchPoint() {
        return distanceFromSearchPoint;
    }

    public Double getDistance() {
        Double distance = null;
        // Uses the last fix held by the GPSManager singleton; with no fix yet the method returns
        // null, so callers must check before unboxing.
        Location loc = GPSManager.getInstance().getLast();
        if (loc != null) {
            distance = Util.getDistanceInMiles(loc.getLatitude(), loc.getLongitude(), this.latitude, this.longitude);
        }
        return distance;
   }

    public void setDistanceFromSearchPoint(double distanceFromSearchPoint) {
        this.distanceFromSearchPoint = distanceFromSearchPoint;
    }

    public int getFuelTypes() {
        return fuelTypes;
    }

    public void setFuelTypes(int fuelTypes) {
        this.fuelTypes = fuelTypes;
    }

    public int getDriveComforts() {
        return driveComforts;
    }

    public void setDriveComforts(int driveComforts) {
        this.driveComforts = driveComforts;
    }

    public int getTruckSpecifics() {
        return truckSpecifics;
    }

    public void setTruckSpecifics(int truckSpecifics) {
        this.truckSpecifics = truckSpecifics;
    }

    public int getSiteFacilities() {
        return siteFacilities;
    }

    public void setSiteFacilities(int siteFacilities) {
        this.siteFacilities = siteFacilities;
    }

    public boolean hasGasPrice()
    {
      // False when no price list is attached; otherwise the list's own check decides.
      return prices != null && prices.hasGasPrice();
    }

    public GasPriceList getGasPriceList() {
        return prices;
    }

    public String getGasPriceString() {
      if(prices!=null)
      {
          // The fuel type comes from the shared preference, so every site shows the price of the
          // same user-chosen fuel.
          String gasType = SiteDealManager.getInstance().getFuelType();
          GasPrice gp = prices.getGasPriceByType(gasType);
          // A missing entry or a price of zero or less yields null; otherwise the dollar-sign
          // resource is followed by two decimals, e.g. 3.459 becomes 3.46 in a locale that uses a
          // dot.
          if(gp!=null && gp.price > 0)
          {
            return Util.getString(R.string.dollar_sign)+String.format("%.2f", gp.price);
          }
          else
              return null;
      }
      return null;
    }

    public GasPrice getGasPriceByType(String fuelType) {
        // Null when no price list is attached or the list has no entry for fuelType.
        return prices!=null ? prices.getGasPriceByType(fuelType) : null;
    }
    public void setGasPrice(GasPriceList prices) {
        this.prices = prices;
    }

    public boolean hasDeal(){
        return hasDeal;
    }
    public void setHasDeal(boolean bHasDeal){
        hasDeal = bHasDeal;
    }

    @Override
    public boolean equals(Object another) {
        // Identical references are equal at once; any other Site matches only on id, and non-Site
        // objects, null included, never match.
        boolean b = true;
        if(another!=this) {
            if(!(another instanceof Site)) {
                b = false;
            } else {
                Site anotherSite = (Site) another;
                if(anotherSite.id!=id)
                    b = false;
            }
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Depends only on id, matching equals, so sites with equal ids always hash alike; a sum
        // past Integer.MAX_VALUE wraps, which still gives a valid hash.
        return 527+id;
    }
}
