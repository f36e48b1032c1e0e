package com.dorvano.the.nature.healing;

final class Radio125332$15 implements TrackLoader.TrackLoadListener {
	final Radio125332 radio;
	final AudioItem item;

	Radio125332$15(Radio125332 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Radio125332.access$3100(radio, item, info);
	}

	@Override
	public final void onResultError(String message, int code) {

		// Only these two codes keep the message
		switch (code) {
		case -3:
		case -1:
			radio.lastRejectedHtml = message;
			break;
		default:
			break;
		}
	}
}
