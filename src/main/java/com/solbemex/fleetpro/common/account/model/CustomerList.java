/*
 * Wraps the customer list exchanged as JSON and builds merged views over it. Cards and drivers
 * from all customers are gathered into TreeSets, so the returned lists come out sorted by each
 * type's compareTo and keep one entry for each set of items that compare as 0. The totals add up
 * the per-customer counts, and a card id can be traced back to the type of the customer that holds
 * it.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CustomerList implements IGson {
    public List<Customer> customers;

    public List<Card> getCards() {

        // The TreeSet drops any card that compares as 0 to one it already holds, so the same card
        // listed under two customers appears once and this list can be shorter than
        // getNumberOfCards.
        Set<Card> cards = new TreeSet<Card>();
        if (customers != null) {
            for (int i = 0; i < customers.size(); i++) {
                if (customers.get(i).vehicles != null && customers.get(i).vehicles.size() > 0) {
                    cards.addAll(customers.get(i).vehicles);
                }
            }
        }
        return new ArrayList<Card>(cards);
    }

    /**
     * Returns the type of the first customer, in list order, that holds a card with this vehId.
     * Returns null when no customer has the card or when either input is null.
     */
    public String getCustomerTypeForCard(String cardId){
        if(customers!=null && cardId!=null) {
            for (Customer customer : customers) {
                if (customer.getCardById(cardId) != null) {
                    return customer.customerType;
                }
            }
        }
        return null;
    }

    public List<Driver> getDrivers() {

        // Driver order looks only at description and driverid, so two drivers with equal values in
        // both merge into one entry even when their numeric id differs.
        Set<Driver> drivers = new TreeSet<Driver>();
        if (customers != null) {
            for (int i = 0; i < customers.size(); i++) {
                if (customers.get(i).drivers != null && customers.get(i).drivers.size() > 0) {
                    drivers.addAll(customers.get(i).drivers);
                }
            }
        }
        return new ArrayList<Driver>(drivers);
    }

    /**
     * Return total number of cards
     */
    public int getNumberOfCards() {
        int count = 0;
        if (customers != null) {
            for (int i = 0; i < customers.size(); i++) {
                count += customers.get(i).getNumberOfCards();
            }
        }
        return count;
    }

    /**
     * Return total number of invoices
     */
    public int getNumberOfInvoices() {
        int count = 0;
        if (customers != null) {
            for (int i = 0; i < customers.size(); i++) {
                count += customers.get(i).getNumberOfInvoices();
            }
        }
        return count;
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

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static CustomerList fromJson(String jsonStr) {
        CustomerList obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, CustomerList.class);
        } catch (Exception e) {
            Log.d(Customer.class.getName(), e.getMessage());
        }

        return obj;

    }

}
