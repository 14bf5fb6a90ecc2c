/* Stand-in for the host's zendatra.common.ScriptExtensionsAdaptor: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/**
 * Base of a script extension: functions (<$fn(args)$>) and variables (<$name$>) that a subclass
 * declares in the four tables in its constructor.
 *
 * m_functionTable[i] is a function name, m_functionDefinitionTable[i] its row:
 * { id, number of arguments (-1 = any), type of arg 1, type of arg 2 (0 string, 1 long, -1 unused),
 * return type (for ScriptExtensionUtils.computeReturnObject) }.
 * m_variableTable[i] is a variable name, m_variableDefinitionTable[i] its row: { id, 0 string / 1 boolean }.
 *
 * How the script engine calls an extension:
 * function: info = getFunctionInfo(name) (null = not this extension's); args = the argument values
 * followed by one extra slot for the result (length = number of arguments + 1);
 * evaluateFunction(info, args, cxt) returns true when it evaluated the function, the result then being
 * args[args.length - 1].
 * variable: info = getVariableInfo(name); bVal = new boolean[1], sVal = new String[1];
 * evaluateValue(info, bVal, sVal, cxt, isConditional) returns true when it knew the variable; the
 * value is then bVal[0] when isConditional (inside an if), else sVal[0].
 * The context is the running Service (extensions look up "UserData" and the service through it).
 */
public class ScriptExtensionsAdaptor {
	protected String[] m_variableTable = new String[0];
	protected int[][] m_variableDefinitionTable = new int[0][];
	protected String[] m_functionTable = new String[0];
	protected int[][] m_functionDefinitionTable = new int[0][];

	public ScriptExtensionsAdaptor() {
	}

	/** Evaluates a function of this extension; false when it is not one (the base knows none). */
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext cxt) throws ServiceException {
		return false;
	}

	/** Evaluates a variable of this extension; false when it is not one (the base knows none). */
	public boolean evaluateValue(ScriptInfo info, boolean[] bVal, String[] sVal, ExecutionContext cxt, boolean isConditional) throws ServiceException {
		return false;
	}

	/** Host-internal: the index of the function in m_functionTable, -1 when unknown. */
	public int getFunctionIndex(String name) {
		return StringUtils.findStringIndex(m_functionTable, name);
	}

	/** Host-internal: the index of the variable in m_variableTable, -1 when unknown. */
	public int getVariableIndex(String name) {
		return StringUtils.findStringIndex(m_variableTable, name);
	}

	/** Host-internal: the ScriptInfo for a call of the function (m_key = name, m_entry = its definition row); null when unknown. */
	public ScriptInfo getFunctionInfo(String name) {
		int i = getFunctionIndex(name);
		return i < 0 || m_functionDefinitionTable == null || i >= m_functionDefinitionTable.length ? null : new ScriptInfo(name, m_functionDefinitionTable[i]);
	}

	/** Host-internal: the ScriptInfo for a use of the variable (m_key = name, m_entry = its definition row); null when unknown. */
	public ScriptInfo getVariableInfo(String name) {
		int i = getVariableIndex(name);
		return i < 0 || m_variableDefinitionTable == null || i >= m_variableDefinitionTable.length ? null : new ScriptInfo(name, m_variableDefinitionTable[i]);
	}
}
