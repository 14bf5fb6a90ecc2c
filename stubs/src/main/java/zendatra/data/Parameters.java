/* Stand-in for the host's zendatra.data.Parameters: written from the project's calls (the host itself can't be had). */
package zendatra.data;

/** Named values for queries: get gives the value as entered, getSystem in system form (dates as ODBC text). */
public interface Parameters {
	String get(String name) throws DataException;
	String getSystem(String name) throws DataException;
}
