// Stand-in for the Android Market API's MarketSession, for this build. There is no store to reach:
// queryApp answers from a local listing file, stubs/market/listing.properties (relative to the
// working directory) or the file named by the system property "market.listing". The file holds
// "version" and "versionCode" for the queried package; no file or no listing gives no results.
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MarketSession {

	private static final String PNAME = "pname:";

	public MarketSession(boolean secure) {
	}

	// No account is needed to read the local listing.
	public void login(String email, String password, String androidId) {
	}

	public List<Market.App> queryApp(Market.AppsRequest request) throws IOException {
		List<Market.App> apps = new ArrayList<Market.App>();
		File file = new File(System.getProperty("market.listing", "stubs/market/listing.properties"));
		if (!file.isFile()) {
			return apps;
		}
		Properties listing = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			listing.load(in);
		} finally {
			in.close();
		}
		String version = listing.getProperty("version");
		String versionCode = listing.getProperty("versionCode");
		if (version == null || versionCode == null) {
			return apps;
		}
		String query = request.getQuery();
		String packageName = query.startsWith(PNAME) ? query.substring(PNAME.length()) : query;
		apps.add(new Market.App(packageName, version.trim(), Integer.parseInt(versionCode.trim())));
		int from = Math.min(request.getStartIndex(), apps.size());
		return apps.subList(from, Math.min(apps.size(), from + request.getEntriesCount()));
	}
}
