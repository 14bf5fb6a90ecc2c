/* Stand-in for the host's zendatra.util.IdcVector: written from the project's calls (the host itself can't be had). */
package zendatra.util;

/** A plain Vector; the project only creates it empty and uses it as a java.util.Vector. */
public class IdcVector extends java.util.Vector {
	public IdcVector() {
		super();
	}
}
