package com.dorvano.the.nature.healing;

/**
 * How the player plays the tracks.
 */
public enum PlayerType
{
    /** Play while the audio is streamed. */
    STREAM
}
