package com.melnevik.calculnotefree;

/**
 * Empty marker interface.
 */
public interface Marker {
}
