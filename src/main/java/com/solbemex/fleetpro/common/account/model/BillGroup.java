/*
 * Models a billing group that holds a list of customers and one invoice, and is read from and
 * written to JSON with Gson. The card and driver totals walk the customer list and add up each
 * customer's own counts. A null customer list gives zero or an empty id list rather than an error.
 * Equality and hash code rest only on id, while sorting orders by name and falls back to id when
 * either name is null.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class BillGroup implements Comparable<BillGroup>, IGson {
    public String id;
    public String name;
    public List<Customer> customers;
    public Invoice invoice;

    /**
     * Collects each customer's id in list order, keeping duplicates and null ids as they are.
     */
    public List<String> getCustomerIds() {

        List<String> ids = new ArrayList<String>();
        if (customers != null) {
            for (int i = 0; i < customers.size(); i++) {
                ids.add(customers.get(i).id);
            }
        }
        return ids;
    }

    /**
     * Return total number of cards
     */
    public int getNumberOfCards() {
        int count = 0;
        if (customers != null) {
            for (int i = 0; i < customers.size(); i++) {
                // Example: customers holding 2 and 3 cards give a total of 5.
                count += customers.get(i).getNumberOfCards();
            }
        }
        return count;
    }

    /**
     * Return total number of invoices
     */
    public int getNumberOfInvoices() {
        return 0;
    }

    /**
     * Return total number of drivers
     */
    public int getNumberOfDrivers() {
        int count = 0;
        if (customers != null) {
            for (int i = 0; i < customers.size(); i++) {
                count += customers.get(i).getNumberOfDrivers();
            }
        }
        return count;
    }

    @Override
    public boolean equals(Object o) {
        boolean res = true;
        if (this != o) {
            if (!(o instanceof BillGroup)) {
                res = false;
            } else if (id == null ? ((BillGroup) o).id != null : !id.equals(((BillGroup) o).id)) {
                res = false;
            }
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: groups with equal ids, including two null ids, get the same hash.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static BillGroup fromJson(String jsonStr) {
        BillGroup obj = null;
        try {
            Gson gson = new Gson();
            // Any parse failure is logged at debug level and becomes a null return, so callers
            // must check for null.
            obj = gson.fromJson(jsonStr, BillGroup.class);
        } catch (Exception e) {
            Log.d(BillGroup.class.getName(), e.getMessage());
        }

        return obj;
    }

    @Override
    public int compareTo(BillGroup another) {
        if (name != null && another.name != null)
            return name.compareTo(another.name);
        else
            return id.compareTo(another.id);
    }
}
