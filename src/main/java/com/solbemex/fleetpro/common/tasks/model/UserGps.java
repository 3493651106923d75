/*
 * Pairs a user id with a Gps value; the class is Serializable and also implements IGson.
 */
package com.solbemex.fleetpro.common.tasks.model;

import com.solbemex.fleetpro.common.type.IGson;

import java.io.Serializable;

public class UserGps implements Serializable, IGson {
    protected long userId;
    protected Gps gps;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Gps getGps() {
        return gps;
    }

    public void setGps(Gps gps) {
        this.gps = gps;
    }
}
