/*
 * Wraps a list of invoices, which Gson writes under the JSON key invoice. fromJson logs a parse
 * failure and returns null rather than throwing.
 */
package com.solbemex.fleetpro.common.account.model;

import android.util.Log;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.List;

public class InvoiceList implements IGson {
    public List<Invoice> invoice;

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static InvoiceList fromJson(String jsonStr) {
        InvoiceList obj = null;
        try {
            Gson gson = new Gson();
            obj = gson.fromJson(jsonStr, InvoiceList.class);
        } catch (Exception e) {
            Log.d(InvoiceList.class.getName(), e.getMessage());
        }

        return obj;

    }
}
