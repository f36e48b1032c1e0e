/*
 * Relays a stream info lookup for one item to its Radio125470: results go to showTrackInfo, and
 * codes -3 or -1 keep the html argument in lastBadHtml.
 */
package com.dorvano.the.nature.healing;

final class Radio125470TrackLoadListener implements StreamInfoTask.TrackLoadListener {

final Radio125470 radio;
final AudioItem item;

Radio125470TrackLoadListener(Radio125470 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void onShoutcastInfo(ShoutcastInfo info) {
this.radio.showTrackInfo(this.item, info);
}

@Override
public final void onError(String html, int httpResponseCode) {
switch(httpResponseCode) {
case -3: 
case -1: {
this.radio.lastBadHtml = html;
return;
}
default: {
return;
}
}
}

}
