/* Stand-in for the host's zendatra.shared.FieldDef: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

/** A field of a view: its name and (localized) caption. */
public class FieldDef {
	public String m_name;
	public String m_caption;
}
