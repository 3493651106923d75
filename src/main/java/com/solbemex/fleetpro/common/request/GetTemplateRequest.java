/*
 * A BaseRequest plus the application version and an array of TemplateList entries, each naming one
 * template and its type.
 */
package com.solbemex.fleetpro.common.request;

public class GetTemplateRequest extends BaseRequest {
	private String applicationVersion;
	private TemplateList[] templateList;

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public void setTemplateList(TemplateList[] templateList) {
		this.templateList = templateList;
	}
}
