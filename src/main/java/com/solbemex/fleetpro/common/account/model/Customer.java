/*
 * Models one customer with its type, cards and drivers, serialised to JSON with Gson. The counts
 * report the sizes of the card and driver lists, treating a null list as zero, and a card can be
 * found by vehicle id. Customers sort by name, then by id.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.List;

public class Customer implements Comparable<Customer>, IGson {


    public String id;
    public String name;
    public String customerType;
    /**
     * Holds the customer's cards; getCards and getCardById read it, and Gson uses the field name
     * vehicles as its JSON key.
     */
    public List<Card> vehicles;
    public List<Driver> drivers;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerType() { return customerType; }

    public void setCustomerTYpe(String customerType) { this.customerType = customerType; }

    /**
     * Returns the field itself, so any change the caller makes to the list affects this customer.
     */
    public List<Card> getCards() {
        return vehicles;
    }

    public List<Driver> getDrivers() {
        return drivers;
    }

    /**
     * Return total number of cards
     */
    public int getNumberOfCards() {
        int count = 0;
        if (vehicles != null) {
            count = vehicles.size();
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
        if (drivers != null) {
            count = drivers.size();
        }
        return count;
    }

    /**
     * Linear scan that returns the first card whose vehId equals the argument. Returns null when
     * nothing matches or the list is null.
     */
    public Card getCardById(String id) {
        if (vehicles != null) {
            for (int i = 0; i < vehicles.size(); i++) {
                if (vehicles.get(i).vehId.equals(id)) {
                    return vehicles.get(i);
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Customer fromJson(String jsonStr) {
        Customer obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, Customer.class);
        } catch (Exception e) {
            Log.d(Customer.class.getName(), e.getMessage());
        }

        return obj;

    }

    @Override
    public int compareTo(Customer another) {
        // Name decides when both names are set; otherwise id decides when both ids are set;
        // otherwise the result is 0. For example, a customer with no name and one with no id
        // compare as 0.
        if (name != null && another.name != null)
            return name.compareTo(another.name);
        else if (id != null && another.id != null)
            return id.compareTo(another.id);
        else
            return 0;
    }

}
