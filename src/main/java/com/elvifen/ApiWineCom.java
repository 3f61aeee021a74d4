/*
 * Declares an empty interface with no members.
 */
package com.elvifen;

public interface ApiWineCom {}
