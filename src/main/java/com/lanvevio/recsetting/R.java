package com.lanvevio.recsetting;

public final class R {
	private R() {
	}
}
