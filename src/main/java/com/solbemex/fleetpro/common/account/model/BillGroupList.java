/*
 * Wraps the list of billing groups exchanged as JSON and aggregates across it. Ids, customer ids
 * and the card and driver totals are gathered by asking each group in turn, and an invoice is
 * looked up by group id. Every aggregate treats a null list as empty.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class BillGroupList implements IGson {
    public List<BillGroup> billGroups;

    public List<String> getIds() {

        List<String> ids = new ArrayList<String>();
        if (billGroups != null) {
            for (int i = 0; i < billGroups.size(); i++) {
                ids.add(billGroups.get(i).id);
            }
        }
        return ids;
    }

    public List<String> getCustomerIds() {

        List<String> customerIds = new ArrayList<String>();
        if (billGroups != null) {
            for (int i = 0; i < billGroups.size(); i++) {
                // Flattens the groups' customer ids in group order, so an id that occurs in two
                // groups appears twice.
                customerIds.addAll(billGroups.get(i).getCustomerIds());
            }
        }
        return customerIds;
    }

    /**
     * Return total number of cards
     */
    public int getNumberOfCards() {
        int count = 0;
        if (billGroups != null) {
            for (int i = 0; i < billGroups.size(); i++) {
                count += billGroups.get(i).getNumberOfCards();
            }
        }
        return count;
    }

    /**
     * Return total number of invoices
     */
    public int getNumberOfInvoices() {
        int count = 0;
        if (billGroups != null) {
            // Counts one invoice per group, whatever each group's invoice field holds.
            count = billGroups.size();
        }
        return count;
    }

    /**
     * Return total number of drivers
     */
    public int getNumberOfDrivers() {
        int count = 0;
        if (billGroups != null) {
            for (int i = 0; i < billGroups.size(); i++) {
                count += billGroups.get(i).getNumberOfDrivers();
            }
        }
        return count;
    }

    /**
     * Scans groups in order and compares each String id with the decimal text of the int. For
     * example, 42 matches the id "42" but not "042". The first match wins, and null means either
     * that no group matched or that the matching group has no invoice.
     */
    public Invoice getInvoice(int id) {
        Invoice inv = null;
        if (billGroups != null) {
            for (int i = 0; i < billGroups.size(); i++) {
                if (billGroups.get(i).id.equals(String.valueOf(id))) {
                    inv = billGroups.get(i).invoice;
                    break;
                }

            }
        }
        return inv;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static BillGroupList fromJson(String jsonStr) {
        BillGroupList obj = null;
        try {
            Gson gson = new Gson();
            // Failures are logged at debug level and return null rather than throwing.
            obj = gson.fromJson(jsonStr, BillGroupList.class);
        } catch (Exception e) {
            Log.d(BillGroupList.class.getName(), e.getMessage());
        }

        return obj;

    }
}
