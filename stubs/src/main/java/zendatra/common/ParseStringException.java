/* Stand-in for the host's zendatra.common.ParseStringException: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** A text that could not be parsed (a date, a date pattern). */
public class ParseStringException extends java.lang.Exception {
	public ParseStringException() {
	}
	public ParseStringException(String msg) {
		super(msg);
	}
}
