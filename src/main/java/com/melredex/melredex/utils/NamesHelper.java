package com.melredex.melredex.utils;

import java.nio.charset.StandardCharsets;

public class NamesHelper {
    private static final int MAX_NAME_LENGTH = 20;
    private static final int MAX_NAME_BYTES = 60;

    private static final String[] NAMES = {
            "Alex", "Jordan", "Sam", "Chris", "Taylor", "Morgan", "Casey", "Jamie",
            "Riley", "Drew", "Quinn", "Avery", "Robin", "Jesse", "Kai", "Max"
    };

    /**
     * A name is valid when, trimmed, it is not empty, fits in 20 characters and 60 bytes of
     * UTF-8 and holds no control characters.
     */
    public static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME_LENGTH
                || trimmed.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The name as it is shown and sent: trimmed, with runs of white space made one space.
     */
    public static String cleanName(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().replaceAll("\\s+", " ");
    }

    /**
     * A name for an opponent played by the computer.
     */
    public static String generateName() {
        String name = NAMES[Utils.randInt(0, NAMES.length - 1)];
        if (Utils.randInt(0, 1) == 1) {
            name += Utils.randInt(1, 99);
        }
        return name;
    }
}
