/* Stand-in for the host's zendatra.common.HtmlChunk: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/** A piece of a parsed script: literal text, or the inside of one <$ ... $> tag. */
public class HtmlChunk {
	/** Host-internal: m_type for literal text. */
	public static final int TEXT = 0;
	/** Host-internal: m_type for the inside of a <$ ... $> tag. */
	public static final int SCRIPT = 1;

	/** Where the text came from (a resource name, or "memory"). */
	public String m_fileName;
	/** Host-internal: TEXT or SCRIPT. */
	public int m_type;
	/** Host-internal: the literal text, or the tag's inside without <$ $> (trimmed). */
	public String m_text;

	public HtmlChunk() {
	}
	/** Host-internal. */
	public HtmlChunk(int type, String text) {
		m_type = type;
		m_text = text;
	}
}
