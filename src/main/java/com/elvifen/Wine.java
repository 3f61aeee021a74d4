/*
 * Marker interface with no members; it declares nothing to implement.
 */
package com.elvifen;

public interface Wine
{}
