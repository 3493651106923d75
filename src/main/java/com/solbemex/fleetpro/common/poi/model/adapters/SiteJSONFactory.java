/*
 * Chooses between two JSON site layouts: each converter takes a SiteSourceType and hands the work
 * to SiteJSONNew for NEW or to SiteJSON for OLD, while the one-argument overloads fix the type to
 * NEW. Results pass through unchanged, so the null and empty-list rules of the chosen adapter
 * apply.
 */
package com.solbemex.fleetpro.common.poi.model.adapters;

import com.solbemex.fleetpro.common.poi.model.CFNSite;

import java.util.ArrayList;

import org.json.JSONObject;

public class SiteJSONFactory {

  /**
   * Default overloads use the NEW layout; pass OLD to the two-argument form for the SiteJSON
   * layout.
   */
  public static CFNSite JSON2Site(JSONObject jsonData) {
    return JSON2Site(jsonData, SiteSourceType.NEW);
  }

  public static JSONObject site2JSON(CFNSite site) {
    return site2JSON(site, SiteSourceType.NEW);
  }

  public static ArrayList<CFNSite> JSON2SiteList(JSONObject jsonData) {
    return JSON2SiteList(jsonData, SiteSourceType.NEW);
  }

  public static JSONObject siteList2JSON(ArrayList<CFNSite> inputList) {
    return siteList2JSON(inputList, SiteSourceType.NEW);
  }

  public static ArrayList<CFNSite> JSON2SiteList(JSONObject jsonData, SiteSourceType type) {
    ArrayList<CFNSite> list = null;
    // A type matched by neither case leaves the result null, and a null type makes the enum switch
    // throw NullPointerException; the other three two-argument methods behave the same way.
    switch (type)
    {
      case NEW:
        list = SiteJSONNew.JSON2SiteList(jsonData);
        break;
      case OLD:
        list = SiteJSON.JSON2SiteList(jsonData);
        break;
    }
    return list;
  }

  public static JSONObject siteList2JSON(ArrayList<CFNSite> inputList, SiteSourceType type) {
    JSONObject result = null;
    switch (type)
    {
      case NEW:
        result = SiteJSONNew.siteList2JSON(inputList);
        break;
      case OLD:
        result = SiteJSON.siteList2JSON(inputList);
        break;
    }
    return result;
  }


  public static CFNSite JSON2Site(JSONObject jsonData, SiteSourceType type) {
    CFNSite s = null;
    switch (type)
    {
      case NEW:
        s = SiteJSONNew.JSON2Site(jsonData);
        break;
      case OLD:
        s = SiteJSON.JSON2Site(jsonData);
        break;
    }
    return s;
  }
  public static JSONObject site2JSON(CFNSite site, SiteSourceType type) {
    JSONObject result = null;
    switch (type)
    {
      case NEW:
        result = SiteJSONNew.site2JSON(site);
        break;
      case OLD:
        result = SiteJSON.site2JSON(site);
        break;
    }
    return result;
  }
}
