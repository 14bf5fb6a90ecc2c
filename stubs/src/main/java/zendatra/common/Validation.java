/* Stand-in for the host's zendatra.common.Validation: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import zendatra.util.IdcMessage;

/**
 * Checks of values bound for the database. A failed check gives a message (null when the value passes):
 * csFieldValueTooLong (field, value, max length) or csFieldValueHasInvalidChar (field, value, character),
 * where field is the second argument, a message key naming the field (shown as its text). The last
 * argument (an earlier message) is not used: the project always passes null.
 */
public class Validation {
	/** Characters not allowed in a value that becomes a URL or file name segment (besides blanks and controls). */
	static final String SEGMENT_INVALID_CHARS = "/\\?#%&:;*\"<>|,'+=";

	/** Length (when maxLength > 0) and no control characters. */
	public static IdcMessage checkFormFieldForDB(String value, String fieldKey, int maxLength, IdcMessage prior) {
		return check(value, fieldKey, maxLength, false);
	}

	/** As checkFormFieldForDB, and no blanks or characters that have a meaning in URLs and paths. */
	public static IdcMessage checkUrlFileSegmentForDB(String value, String fieldKey, int maxLength, IdcMessage prior) {
		return check(value, fieldKey, maxLength, true);
	}

	private static IdcMessage check(String value, String fieldKey, int maxLength, boolean segment) {
		if (value == null) {
			return null;
		}
		if (maxLength > 0 && value.length() > maxLength) {
			return new IdcMessage("csFieldValueTooLong", fieldKey, value, maxLength);
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isISOControl(c)) {
				return new IdcMessage("csFieldValueHasInvalidChar", fieldKey, value, "\\u" + Integer.toHexString(c));
			}
			if (segment && (Character.isWhitespace(c) || SEGMENT_INVALID_CHARS.indexOf(c) >= 0)) {
				return new IdcMessage("csFieldValueHasInvalidChar", fieldKey, value, String.valueOf(c));
			}
		}
		return null;
	}
}
