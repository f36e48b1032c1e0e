package com.dorvano.the.nature.healing;

final class Radio125372$15 implements TrackLoader.TrackLoadListener {
	final Radio125372 radio;
	final AudioItem item;
	
	Radio125372$15(Radio125372 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(ShoutcastInfo info) {
		Radio125372.access$3100(radio, item, info);
	}

	@Override
	public final void onError(String result, int errorID) {
		// Only error IDs -3 and -1 record their message. Every other error is ignored.
		if((errorID == -3) || (errorID == -1)) {
			radio.lastTrackError = result;
		}
	}
}
