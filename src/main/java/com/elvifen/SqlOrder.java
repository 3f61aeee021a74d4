/*
 * Two sort directions, ascending or descending, paired with a column when sorting.
 */
package com.elvifen;

public enum SqlOrder {
    ASC,
    DESC
}
