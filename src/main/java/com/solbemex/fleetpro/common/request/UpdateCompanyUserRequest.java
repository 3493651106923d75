/*
 * A BaseRequest plus a whole User object and the application version, the same version field
 * GetTemplateRequest carries.
 */
package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.tasks.model.User;

public class UpdateCompanyUserRequest extends BaseRequest {
	private User companyUser;
	private String applicationVersion;

	public void setCompanyUser(User companyUser) {
		this.companyUser = companyUser;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}
}
