package com.dorvano.the.nature.healing;

/**
 * The status of a live stream as its SHOUTcast server reports it on its status page (7.html).
 */
final class ShoutcastInfo {

    /**
     * All zeros and no name, so an empty status reads as off air with no listeners.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the server has a source connected and the stream is on air. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String name;

    /** The values in the order of the status page's line. */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String name) {

        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null name becomes "" so getName() never returns null.
        this.name = name != null ? name : "";
    }

    /**
     * "No stream info": one shared instance, compared by identity.
     */
    static ShoutcastInfo empty() {

        return EMPTY;
    }

    /**
     * The current song (stream title) the server reports; never null, empty when there is none.
     */
    String getName() {

        return name;
    }
}
