package com.melnevik.calculnotefree;

/**
 * Global state shared across different classes.
 */
public class GlobalState {
    /**
     * These are static, so every user in the process shares one value until the process ends.
     */
    static long lastCheckTime = 0;
    static boolean checked = false;
}
