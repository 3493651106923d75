/*
 * Converts between CFNSite objects and one JSON layout in which each site is a flat object of
 * capitalized keys and a list sits under "Sites". Parsing is strict per site: any missing or
 * mistyped key makes that site null, and list parsing keeps whatever it read before a failure.
 * Writing maps the network type to a numeric id, and a null or empty list produces an object
 * without a "Sites" key, which the list parser turns back into an empty list. The converters are
 * protected statics that SiteJSONFactory calls from the same package.
 */
package com.solbemex.fleetpro.common.poi.model.adapters;

import com.solbemex.fleetpro.common.NetworkType;
import com.solbemex.fleetpro.common.poi.model.CFNSite;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteJSON {

  private static final String IDENTITY_PROPERTY_NAME = "Identity";
  private static final String NAME_PROPERTY_NAME = "Name";
  private static final String ADDRESS_PROPERTY_NAME = "Address";
  private static final String CITY_PROPERTY_NAME = "City";
  private static final String COUNTY_PROPERTY_NAME = "County";
  private static final String STATE_PROVINCE_PROPERTY_NAME = "StateProvince";
  private static final String ZIP_PROPERTY_NAME = "Zip";
  private static final String BRAND_PROPERTY_NAME = "Brand";
  private static final String HOURS_OF_OPERATION_PROPERTY_NAME = "HoursOfOp";
  private static final String PHONE_PROPERTY_NAME = "Phone";
  private static final String HIGHWAY_PROPERTY_NAME = "Highway";
  private static final String EXIT_NUMBER_PROPERTY_NAME = "ExitNumber";
  private static final String NETWORK_PROPERTY_NAME = "Network";
  private static final String FUEL_PROPERTY_NAME = "Fuel";
  private static final String DRIVER_PROPERTY_NAME = "Driver";
  private static final String TRUCK_PROPERTY_NAME = "Truck";
  private static final String FACILITIES_PROPERTY_NAME = "Facilities";
  private static final String LON_PROPERTY_NAME = "Lon";
  private static final String LAT_PROPERTY_NAME = "Lat";
  private static final String DISTANCE_FROM_SEARCH_ORIGIN_PROPERTY_NAME = "DistanceFromSearchOrigin";

  private static final String ADDRESS2_PROPERTY_NAME = "Address2";
  private static final String SITES_ARRAY_NAME = "Sites";

  /**
   * Numeric network ids as they appear in the "Network" field.
   */
  private static final int UNKNWOWN_NETWORK_ID = 3;
  private static final int CFN_NETWORK_ID = 2;
  private static final int FUELMAN_NETWORK_ID = 1;
  private static final int FLEETWIDE_NETWORK_ID = 0;

  protected static CFNSite JSON2Site(JSONObject jsonData)
  {
    CFNSite s = null;
    try
    {
      // Every key read here is required: getInt, getString and getDouble throw JSONException when
      // a key is absent or cannot convert, and the catch below then returns null. County and
      // Address2 are not read.
      int id = jsonData.getInt(IDENTITY_PROPERTY_NAME);
      String name = jsonData.getString(NAME_PROPERTY_NAME);
      String address = jsonData.getString(ADDRESS_PROPERTY_NAME);
      String city = jsonData.getString(CITY_PROPERTY_NAME);
      String stateProvince = jsonData.getString(STATE_PROVINCE_PROPERTY_NAME);
      String zip = jsonData.getString(ZIP_PROPERTY_NAME);
      String brand = jsonData.getString(BRAND_PROPERTY_NAME);
      String hoursOfOperation = jsonData.getString(HOURS_OF_OPERATION_PROPERTY_NAME);
      String phoneNumber = jsonData.getString(PHONE_PROPERTY_NAME);
      String highway = jsonData.getString(HIGHWAY_PROPERTY_NAME);
      String exitNumber = jsonData.getString(EXIT_NUMBER_PROPERTY_NAME);
      int networkId = jsonData.getInt(NETWORK_PROPERTY_NAME);
      int fuelId = jsonData.getInt(FUEL_PROPERTY_NAME);
      int driveId = jsonData.getInt(DRIVER_PROPERTY_NAME);
      int truckId = jsonData.getInt(TRUCK_PROPERTY_NAME);
      int facilitiesId = jsonData.getInt(FACILITIES_PROPERTY_NAME);
      double lat = jsonData.getDouble(LAT_PROPERTY_NAME);
      double lon = jsonData.getDouble(LON_PROPERTY_NAME);
      double distanceFromSearchOrigin = jsonData.getDouble(DISTANCE_FROM_SEARCH_ORIGIN_PROPERTY_NAME);
      NetworkType networkType;
      // Only id 2 maps to CFN; 0, 1, 3 and any other id become FLEETWIDE, so a site read with
      // Network 1 is written back by site2JSON as 0.
      switch (networkId)
      {
        case CFN_NETWORK_ID:
          networkType = NetworkType.CFN;
          break;
        default:
          networkType = NetworkType.FLEETWIDE;
          break;
      }
      s = new CFNSite(id, lat, lon, name, address, city, stateProvince, zip, phoneNumber, hoursOfOperation, highway, exitNumber, brand, distanceFromSearchOrigin, fuelId, driveId, truckId, facilitiesId, networkType);
    }
    catch(JSONException ignored) {}
    return s;
  }
  protected static JSONObject site2JSON(CFNSite site)
  {
    JSONObject result = null;
    try
    {
      result = new JSONObject();
      // Writes every key JSON2Site reads, so the output parses back into an equal site; a NaN or
      // infinite latitude or longitude makes put throw, and the method then returns null.
      result.put(ADDRESS_PROPERTY_NAME, site.getAddress());
      result.put(BRAND_PROPERTY_NAME, site.getBrand());
      result.put(CITY_PROPERTY_NAME, site.getCity());
      result.put(DISTANCE_FROM_SEARCH_ORIGIN_PROPERTY_NAME, site.getDistanceFromSearchPoint());
      result.put(DRIVER_PROPERTY_NAME, site.getDriveComforts());
      result.put(EXIT_NUMBER_PROPERTY_NAME, site.getExitNo());
      result.put(FACILITIES_PROPERTY_NAME, site.getSiteFacilities());
      result.put(FUEL_PROPERTY_NAME, site.getFuelTypes());
      result.put(HIGHWAY_PROPERTY_NAME, site.getHwy());
      result.put(HOURS_OF_OPERATION_PROPERTY_NAME, site.getHoursOfOperation());
      result.put(IDENTITY_PROPERTY_NAME, site.getId());
      result.put(LAT_PROPERTY_NAME, site.getLatitude());
      result.put(LON_PROPERTY_NAME, site.getLongitude());
      result.put(NAME_PROPERTY_NAME, site.getName());
      result.put(NETWORK_PROPERTY_NAME, site.getNetworkType() == NetworkType.CFN ? CFN_NETWORK_ID : FLEETWIDE_NETWORK_ID);
      result.put(PHONE_PROPERTY_NAME, site.getPhoneNumber());
      result.put(STATE_PROVINCE_PROPERTY_NAME, site.getState());
      result.put(TRUCK_PROPERTY_NAME, site.getTruckSpecifics());
      result.put(ZIP_PROPERTY_NAME, site.getZip());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      result = null;
    }
    return result;
  }

  private static String makeSite(CFNSite site)
  {
    // Builds the JSON text by hand with keys in alphabetical order, writing Address2 and County as
    // empty strings and Network always as the quoted text of FLEETWIDE_NETWORK_ID; numeric fields
    // go in unquoted and string values are placed between quotes as they are.
    StringBuffer s = new StringBuffer();
    s.append("{");
    s.append(" \""+ADDRESS_PROPERTY_NAME+"\" : \""+site.getAddress()+"\",");
    s.append(" \""+ADDRESS2_PROPERTY_NAME+"\" : \"\",");
    s.append(" \""+BRAND_PROPERTY_NAME+"\" : \""+site.getBrand()+"\",");
    s.append(" \""+CITY_PROPERTY_NAME+"\" : \""+site.getCity()+"\",");
    s.append(" \""+COUNTY_PROPERTY_NAME+"\" : \"\",");
    s.append(" \""+DISTANCE_FROM_SEARCH_ORIGIN_PROPERTY_NAME+"\" : "+site.getDistanceFromSearchPoint()+",");
    s.append(" \""+DRIVER_PROPERTY_NAME+"\" : "+site.getDriveComforts()+",");
    s.append(" \""+EXIT_NUMBER_PROPERTY_NAME+"\" : \""+site.getExitNo()+"\",");
    s.append(" \""+FACILITIES_PROPERTY_NAME+"\" : "+site.getSiteFacilities()+",");
    s.append(" \""+FUEL_PROPERTY_NAME+"\" : "+site.getFuelTypes()+",");
    s.append(" \""+HIGHWAY_PROPERTY_NAME+"\" : \""+site.getHwy()+"\",");
    s.append(" \""+HOURS_OF_OPERATION_PROPERTY_NAME+"\" : \""+site.getHoursOfOperation()+"\",");
    s.append(" \""+IDENTITY_PROPERTY_NAME+"\" : "+site.getId()+",");
    s.append(" \""+LAT_PROPERTY_NAME+"\" : "+site.getLatitude()+",");
    s.append(" \""+LON_PROPERTY_NAME+"\" : "+site.getLongitude()+",");
    s.append(" \""+NAME_PROPERTY_NAME+"\" : \""+site.getName()+"\",");
    s.append(" \""+NETWORK_PROPERTY_NAME+"\" : \""+ FLEETWIDE_NETWORK_ID+"\",");
    s.append(" \""+PHONE_PROPERTY_NAME+"\" : \""+site.getPhoneNumber()+"\",");
    s.append(" \""+STATE_PROVINCE_PROPERTY_NAME+"\" : \""+site.getState()+"\",");
    s.append(" \""+TRUCK_PROPERTY_NAME+"\" : "+site.getTruckSpecifics()+",");
    s.append(" \""+ZIP_PROPERTY_NAME+"\" : \""+site.getZip()+"\"");
    s.append("}");
    return s.toString();
  }

  protected static ArrayList<CFNSite> JSON2SiteList(JSONObject jsonData)
  {
    ArrayList<CFNSite> list = new ArrayList<CFNSite>();
    try
    {
      // getJSONArray throws when "Sites" is absent or not an array, and the catch then returns the
      // empty list.
      JSONArray JSONSites = jsonData.getJSONArray(SITES_ARRAY_NAME);
      if(JSONSites!=null)
      {
        // If an element is not a JSON object, getJSONObject throws and the list ends with the
        // sites read before it.
        for(int i = 0; i < JSONSites.length(); ++i)
        {
          // A malformed element comes back null from JSON2Site and is still added, so the list can
          // hold null at that position.
          CFNSite siteBuffer = JSON2Site(JSONSites.getJSONObject(i));
          list.add(siteBuffer);
        }
      }
    }
    catch(Exception ignored) {}
    return list;
  }
  protected static JSONObject siteList2JSON(ArrayList<CFNSite> inputList)
  {
    JSONObject result = null;
    try
    {
      result = new JSONObject();
      JSONArray sitesArray = new JSONArray();
      // The "Sites" key is put only for a non-empty list; e.g. an empty list yields {}, which
      // JSON2SiteList reads back as an empty list.
      if(inputList != null && inputList.size() > 0)
      {
        // The array is attached before it is filled; the object holds the array itself, so sites
        // added in the loop appear in the result.
        result.put(SITES_ARRAY_NAME, sitesArray);
        for(CFNSite site : inputList)
        {
          sitesArray.put(site2JSON(site));
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      result = null;
    }
    return result;
  }
}
