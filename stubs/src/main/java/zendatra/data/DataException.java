/* Stand-in for the host's zendatra.data.DataException: written from the project's calls (the host itself can't be had). */
package zendatra.data;

import zendatra.util.IdcMessage;

/** Checked exception for data and database errors. */
public class DataException extends java.lang.Exception {
	public DataException(String msg) {
		super(msg);
	}
	public IdcMessage getIdcMessage() {
		return new IdcMessage(getMessage());
	}
}
