/*
 * Two playback states, playing or paused; there is no stopped value.
 */
package org.torneza.bhaavsamadhi.models;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
