package com.melredex.melredex.utils;

/**
 * The Play billing public key, in three parts that QuizApplication joins for the billing library.
 * This project holds no key: the parts are placeholders that are no key, so no purchase can
 * verify against them.
 */
public class Security {
    public static String getStartBit() {
        return "no-billing-key-";
    }

    public static String getMiddleBit() {
        return "held-by-";
    }

    public static String getEndBit() {
        return "this-project";
    }
}
