/* Stand-in for the host's zendatra.filestore.IdcFileDescriptor: written from the project's calls (the host itself can't be had). */
package zendatra.filestore;

/** Names one stored file of a revision: its dID, original file name and rendition. */
public class IdcFileDescriptor {
	String m_id;
	String m_originalName;
	String m_rendition;

	public String toString() {
		return "dID=" + m_id + " file=" + m_originalName + " rendition=" + m_rendition;
	}
}
