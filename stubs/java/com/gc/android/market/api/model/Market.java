// Stand-in for the Android Market API's protobuf model (Market.AppsRequest and Market.App), for
// this build. An App prints itself in protobuf text form, one field per line.
package com.gc.android.market.api.model;

public final class Market {

	private Market() {
	}

	public static final class AppsRequest {

		public enum ViewType {
			FREE
		}

		private final String query;
		private final int startIndex;
		private final int entriesCount;

		private AppsRequest(Builder b) {
			query = b.query;
			startIndex = b.startIndex;
			entriesCount = b.entriesCount;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getQuery() {
			return query;
		}

		public int getStartIndex() {
			return startIndex;
		}

		public int getEntriesCount() {
			return entriesCount;
		}

		public static final class Builder {
			private String query = "";
			private int startIndex;
			private int entriesCount;

			private Builder() {
			}

			public Builder setQuery(String value) {
				query = value;
				return this;
			}

			public Builder setStartIndex(int value) {
				startIndex = value;
				return this;
			}

			public Builder setEntriesCount(int value) {
				entriesCount = value;
				return this;
			}

			// The local listing has neither extended info nor paid apps, so these two change
			// nothing.
			public Builder setWithExtendedInfo(boolean value) {
				return this;
			}

			public Builder setViewType(ViewType value) {
				return this;
			}

			public AppsRequest build() {
				return new AppsRequest(this);
			}
		}
	}

	public static final class App {

		private final String packageName;
		private final String version;
		private final int versionCode;

		public App(String packageName, String version, int versionCode) {
			this.packageName = packageName;
			this.version = version;
			this.versionCode = versionCode;
		}

		@Override
		public String toString() {
			return "packageName: \"" + packageName + "\"\n"
					+ "version: \"" + version + "\"\n"
					+ "versionCode: " + versionCode + "\n";
		}
	}
}
