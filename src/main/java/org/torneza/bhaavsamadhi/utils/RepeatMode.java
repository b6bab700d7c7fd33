/*
 * Names the repeat modes and compares them with the cached string without regard to case, so
 * "single" counts as SINGLE.
 */
package org.torneza.bhaavsamadhi.utils;

/**
 * The two repeat modes cached under "RepeatMode"; the cached "Repeat" flag says whether either is on.
 */
public enum RepeatMode {
    ALL,
    SINGLE;

    /**
     * True when the cached string names this mode. A null string matches neither mode.
     */
    public boolean equalsMode(String mode) {
        return name().equalsIgnoreCase(mode);
    }
}
