package com.solbemex.fleetpro.common.upgrade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileNowVersion {
	
	/**
	 * Zero-based index of the third dotted part, e.g. 5 in "2.1.5".
	 */
	public static final int INDEX_FORCE_UPGRADE = 2;
	protected int versionCode;
	protected String version = "";
	
	public MobileNowVersion(int versionCode, String version) {
		this.version = version;
		this.versionCode = versionCode;
	}
	
	public int getVersionCode() {
		return this.versionCode;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	/**
	 * True only when market has a higher versionCode and a three-part name, and the local name is
	 * either not three-part or has a lower third part. For example, 2.1.3 to 2.1.5 gives true. If
	 * the third part overflows a long, the result is false.
	 */
	public boolean canForceUpgradeTo(MobileNowVersion market) {
		boolean canForceUpgrade = false;
		if (this.versionCode < market.versionCode) {
			// If there is a force upgrade version, 
			// first we need make sure the local version is not a force upgrade version
			if (!this.isForceUpgrade() && market.isForceUpgrade()) {
				canForceUpgrade = true;
			} else if (this.isForceUpgrade() && market.isForceUpgrade()){
				String strVersionLocal[] = this.version.split("\\.");
				String strVersionOta[] = market.version.split("\\.");
				try {
					long forceUpgradeLocal = Long.parseLong(strVersionLocal[INDEX_FORCE_UPGRADE]);
					long forceUpgradeOta = Long.parseLong(strVersionOta[INDEX_FORCE_UPGRADE]);
					canForceUpgrade = forceUpgradeOta > forceUpgradeLocal;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
		}
		return canForceUpgrade;
	}
	
	public boolean isForceUpgrade() {
		// A force upgrade version has exactly three numeric parts
		String VERSION_PATTERN = "^(\\d+)((\\.\\d+){2})$";
		Pattern p = Pattern.compile(VERSION_PATTERN);
		Matcher matcher = p.matcher(this.version);
		return matcher.matches();
	}
}
