/*
 * Login payload holding the device, application version, login name and password. It extends no
 * base request class, so these four fields are its whole state, with no session or user context.
 */
package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.tasks.model.Device;

public class LoginRequest {
	private Device device;
	private String applicationVersion;
	private String loginName;
	private String password;

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
