/* Stand-in for the host's zendatra.common.DynamicHtmlMerger: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** Base of the script merger (zendatra.server.PageMerger). */
public class DynamicHtmlMerger {
	/** Frees what one evaluation kept; the base merger keeps nothing (PageMerger overrides). */
	public void releaseAllTemporary() {
	}
}
