package com.calvetix.elisa;

/**
 * Kinds of player. Stored by name in the preferences, so renaming a constant breaks stored values.
 */
public enum PlayerType {
    /**
     * The only kind; valueOf on any other stored name throws IllegalArgumentException.
     */
    STREAM
}
