/* Stand-in for the host's zendatra.server.vcr.VcrServiceHandler: written from the project's calls (the host itself can't be had). */
package zendatra.server.vcr;

/** The host's VCR front end: names and columns of its content types and property choices. */
public class VcrServiceHandler {
	/** Content type of documents whose profile is the global one. */
	public static String GLOBAL_PROFILE_CONTENT_TYPE = "IDC:GlobalProfile";
	/** Prefix of the content type of documents of a profile (followed by the profile name). */
	public static String PROFILE_CONTENT_TYPE_PREFIX = "IDC:Profile:";
	/** Columns of the content type result sets (VcrContentTypes, VcrContentType). */
	public static String[] CONTENT_TYPES_COLUMNS = {"name", "description", "isAbstract", "hasNested", "hasOrderableChildren",
		"hasPropertyDefinitions", "isSearchable"};
	/** Columns of the VcrPropertyChoices:<field> result sets: one choice value per row. */
	public static String[] PROPERTY_CHOICES_COLUMNS = {"value"};
}
