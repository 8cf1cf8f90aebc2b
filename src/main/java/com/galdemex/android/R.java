package com.galdemex.android;

public final class R {
	private R() {
	}

	public static final class id {
		private id() {
		}

		public static final int svip_web = 2131231194;
		public static final int web_loading = 2131231282;
	}

	public static final class layout {
		private layout() {
		}

		public static final int web = 2131427459;
	}

	public static final class string {
		private string() {
		}

		public static final int svip_gps_upgrade_go = 2131689666;
		public static final int svip_gps_upgrade_hint = 2131689667;
		public static final int svip_gsp_upgrade_no = 2131689668;
	}
}
