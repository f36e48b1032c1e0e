package com.dorvano.the.nature.healing;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * What a playlist and its expander share: the owner id, the name, the asset folder, the three modes,
 * and the settings the playlist managers copy from a list to its expander. The expander's build()
 * carries all of them to the new list, and the list's file keeps them.
 */
abstract class PlaylistSettings {
    /**
     * The class name of the owning screen.
     */
    public String id;
    /**
     * The station's playlist name, which is also its asset folder, so an expanded list keeps it.
     */
    public String name;
    /**
     * The asset folder, for example "Radio125211/radio_playlist_505860_260045_125211".
     */
    public String folder;
    /**
     * These defaults stay when a list's file lacks the key, since readSettings only sets fields
     * present in the JSON.
     */
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;

    /**
     * Only String and enum fields may be declared in this class: readSettings reads every non-enum
     * field with getString and stores it as is.
     */
    public String annotation, artwork, attributes, author, autoMoodProbabilities, autoMoodTypes, baseUrl,
            category, created, createdAt, creator, description, descriptionList, extra, extras, fileCount,
            fileList, filename, flags, format, genre, iconName, image, imageName, imageUrl, imported, info,
            language, limit, location, metadata, mode, option, options, prefix, properties, rootDir, source,
            sourceDir, sourceType, subtitle, suffix, title, titleList, trackData, trackOptions, trackType,
            typeList, updatedAt, version;

    /**
     * Covers the fields declared in PlaylistSettings only, not subclass fields. A null value is
     * copied over as null.
     */
    final void copySettingsTo(PlaylistSettings to) {
        try {
            for (Field field : PlaylistSettings.class.getDeclaredFields()) {
                field.set(to, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    final void writeSettings(JSONObject json) throws JSONException {
        try {
            for (Field field : PlaylistSettings.class.getDeclaredFields()) {
                Object value = field.get(this);
                // Null fields are left out, so reading the file back keeps the target's default
                // for them.
                if (value != null) {
                    // Enums are written by name so readSettings can map them back with
                    // Enum.valueOf.
                    json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    final void readSettings(JSONObject json) throws JSONException {
        try {
            for (Field field : PlaylistSettings.class.getDeclaredFields()) {
                if (json.has(field.getName())) {
                    String value = json.getString(field.getName());
                    // An unknown enum name makes Enum.valueOf throw IllegalArgumentException,
                    // which is not caught here.
                    field.set(this, field.getType().isEnum()
                            ? Enum.valueOf((Class<Enum>) field.getType(), value) : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
