package com.solbemex.fleetpro.common.tasks.model;

import java.io.Serializable;

/**
 * One way to log in: an email address or a phone number (loginType "EMAIL" or "PTN").
 */
public class LoginCredentials implements Serializable {
    private String loginName;
    String loginType;
    private String password;

    public LoginCredentials(String loginName, String loginType) {
        this.loginName = loginName;
        this.loginType = loginType;
    }

    public void setPwd(String password) {
        this.password = password;
    }
}
