/* Stand-in for the host's zendatra.common.IdcComparator: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** Orders two objects for Sort.sort: negative, 0 or positive like java.util.Comparator. */
public interface IdcComparator {
	int compare(Object arg0, Object arg1);
}
