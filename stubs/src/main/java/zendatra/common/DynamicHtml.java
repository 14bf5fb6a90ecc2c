/* Stand-in for the host's zendatra.common.DynamicHtml: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.util.*;

/** A parsed script: its chunks in order (see HtmlChunk). */
public class DynamicHtml {
	public HtmlChunk[] m_htmlChunkArray = new HtmlChunk[0];

	public DynamicHtml() {
	}

	/**
	 * Host-internal: splits a script into TEXT chunks and SCRIPT chunks (the trimmed inside of each
	 * <$ ... $>). An unclosed <$ is kept as text.
	 */
	public static DynamicHtml parse(String script, String fileName) {
		List<HtmlChunk> chunks = new ArrayList<HtmlChunk>();
		String s = script == null ? "" : script;
		int pos = 0;
		while (pos < s.length()) {
			int open = s.indexOf("<$", pos);
			int close = open < 0 ? -1 : s.indexOf("$>", open + 2);
			if (open < 0 || close < 0) {
				chunks.add(new HtmlChunk(HtmlChunk.TEXT, s.substring(pos)));
				break;
			}
			if (open > pos) {
				chunks.add(new HtmlChunk(HtmlChunk.TEXT, s.substring(pos, open)));
			}
			chunks.add(new HtmlChunk(HtmlChunk.SCRIPT, s.substring(open + 2, close).trim()));
			pos = close + 2;
		}
		DynamicHtml dh = new DynamicHtml();
		dh.m_htmlChunkArray = chunks.toArray(new HtmlChunk[0]);
		for (HtmlChunk c : dh.m_htmlChunkArray) {
			c.m_fileName = fileName;
		}
		return dh;
	}
}
