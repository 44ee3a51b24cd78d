/*
 * Defines a generic comparison of two items of one type, returning an int.
 */
package com.lanlarex.sorting;

public interface Comparator<T> {
	public int compare(T item1, T item2);
}
