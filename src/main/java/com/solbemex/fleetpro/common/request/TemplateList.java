package com.solbemex.fleetpro.common.request;

/**
 * Names one server text template and its type (SMS or EMAIL).
 */
public class TemplateList {
	private String templateName;
	private String templateType;

	public TemplateList(String templateName, String templateType) {
		this.templateName = templateName;
		this.templateType = templateType;
	}
}
