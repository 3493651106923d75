/*
 * Holds one deal as plain mutable fields. The no-argument constructor leaves every field at its
 * default (0, null or false), and the setters fill them in one at a time.
 */
package com.solbemex.fleetpro.common.poi;

/**
 * One deal of a site, as SiteDealJSONParser reads it from poi.findActiveDeal.
 */
public class SiteDeal {
	/**
	 * Only name, title, iconUrl and detailUrl have getters. The id, desc, both times and both
	 * flags can be set, but this class gives no way to read them back.
	 */
	private int id;
	private String name;
	private String title;
	private String desc;
	private String iconUrl;
	private String detailUrl;
	private long startTime;
	private long endTime;
	private boolean active;
	private boolean isBrandDeal;

	public SiteDeal() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setIsBrandDeal(boolean isBrandDeal) {
		this.isBrandDeal = isBrandDeal;
	}
}
