package com.solbemex.fleetpro.common.tasks.model;

import java.io.Serializable;

/**
 * The first admin of a new company: how they log in and the device they use.
 */
public class CompanyAdmin implements Serializable {
    private LoginCredentials[] loginCredentials;
    private Device device;

    public void setLoginCredentials(LoginCredentials[] loginCredentials) {
        this.loginCredentials = loginCredentials;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
