package com.dorvano.the.nature.healing;

/**
 * The type of a field that the screens only clear when the cache service disconnects. Not to be
 * confused with Playlist.PlaylistLoader, which loads and saves playlists.
 */
public class PlaylistLoader {
}
