/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.elvifen;

public class WineComList
{
}
