package com.melredex.melredex.model;

public enum GameType {
    MULTI, NORMAL, SURVIVAL, FRIENDS;

    public static GameType getGameTypeFromString(String str) {
        if (str.equals(MULTI.name())) {
            return MULTI;
        } else if (str.equals(SURVIVAL.name())) {
            return SURVIVAL;
        } else if (str.equals(FRIENDS.name())) {
            return FRIENDS;
        } else {
            return NORMAL;
        }
    }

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
