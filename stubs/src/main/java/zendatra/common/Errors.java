/* Stand-in for the host's zendatra.common.Errors: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/**
 * The host's request status codes (negative; 0 is success). The project reads them by field name
 * (HelperUtils collects Errors.class.getFields()), e.g. an action error message ending in ";NOT_FOUND".
 */
public class Errors {
	/** Any failure without a more precise code. */
	public static final int GENERAL_ERROR = -1;
	/** The item asked for does not exist (or could not be loaded). */
	public static final int NOT_FOUND = -16;
	/** An item of that name or id already exists. */
	public static final int ALREADY_EXISTS = -17;
	/** A change (move, rename, delete) could not be carried out. */
	public static final int CHANGE_REFUSED = -18;
	/** The user lacks the rights for the request. */
	public static final int ACCESS_DENIED = -20;
	/** The request was refused for a protocol reason (see ServiceException.m_protocolCode); not a server failure. */
	public static final int REQUEST_REFUSED = -64;
}
