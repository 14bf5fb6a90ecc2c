/* Stand-in for the host's zendatra.common.ScriptInfo: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/**
 * What a script extension gets about the function or variable being evaluated:
 * m_key = its name as the script wrote it; m_entry = its row (int[]) of the extension's
 * m_functionDefinitionTable or m_variableDefinitionTable. See ScriptExtensionsAdaptor.getFunctionInfo.
 */
public class ScriptInfo {
	public Object m_entry;
	public String m_key;

	public ScriptInfo() {
	}
	/** Host-internal. */
	public ScriptInfo(String key, Object entry) {
		m_key = key;
		m_entry = entry;
	}
}
