/*
 * Holds a card lock request (card number, status, vehicle id and hold start and end dates) and
 * turns its public fields into JSON with a default Gson instance.
 */
package com.solbemex.fleetpro.common.account.model;

import com.solbemex.fleetpro.common.type.IGson;
import com.google.gson.Gson;

import java.util.Date;

public class LockCardRequestNode implements IGson {
    public static final String TRANSACTION_DATE_FROMAT = "yyyy-MM-dd'T'hh:mm:ss";

    public String cardNum;
    public String status;
    public String vehId;
    public Date holdStart;
    public Date holdEnd;

    @Override
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
