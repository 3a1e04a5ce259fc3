/*
 * Lists the four game modes and converts them to and from strings.
 */
package com.melredex.melredex.model;

public enum GameType {
    MULTI, NORMAL, SURVIVAL, FRIENDS;

    /**
     * Matches exact constant names only. Any other string, including a lowercase name, yields
     * NORMAL, and a null name throws NullPointerException.
     */
    public static GameType getGameTypeFromString(String name) {
        if (name.equals(MULTI.name())) {
            return MULTI;
        } else if (name.equals(SURVIVAL.name())) {
            return SURVIVAL;
        } else if (name.equals(FRIENDS.name())) {
            return FRIENDS;
        } else {
            return NORMAL;
        }
    }

    /**
     * Gives a one-letter code per mode. MULTI reaches the default branch and gives M.
     */
    public String toShortString() {
        switch (this) {
            case NORMAL:
                return "S";
            case SURVIVAL:
                return "V";
            case FRIENDS:
                return "F";
            default:
                return "M";
        }
    }
}
