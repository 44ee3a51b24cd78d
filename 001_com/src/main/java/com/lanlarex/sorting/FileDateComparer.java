/*
 * Orders files by last-modified time. With order 1, the newer file compares lower and so sorts
 * first; -1 reverses that.
 */
package com.lanlarex.sorting;

import java.io.File;

public class FileDateComparer implements Comparator<File> {

	public static final int NEWEST_TO_OLDEST = 1;
	public static final int OLDEST_TO_NEWEST = -1;

	private int _order = NEWEST_TO_OLDEST;

	public FileDateComparer(int order) {
		_order = order;
	}

	@Override
	public int compare(File f1, File f2) {
		int result = 0;

		if(f1.lastModified() < f2.lastModified()) {
			result = 1;
		}

		if(f1.lastModified() > f2.lastModified()) {
			result = -1;
		}

		// Another order value scales the result, and 0 makes every pair compare equal.
		return result * _order;
	}

}
