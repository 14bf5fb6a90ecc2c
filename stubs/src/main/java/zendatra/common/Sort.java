/* Stand-in for the host's zendatra.common.Sort: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.Arrays;

/** Sorts part of an array with an IdcComparator (stable). */
public class Sort {
	/** Sorts array[first..last], both ends included. */
	public static void sort(Object[] array, int first, int last, IdcComparator cmp) {
		if (array == null || last <= first) {
			return;
		}
		Arrays.sort(array, first, last + 1, cmp::compare);
	}
}
