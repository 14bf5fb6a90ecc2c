/*
 * Wraps another Action that subclasses supply through getAction, and forwards initialization and
 * parameter access to it. The static block adds four more control-flag names to the inherited code
 * map.
 */
package daldatra;

import zendatra.data.DataException;
import zendatra.server.Action;

import java.util.Vector;

public abstract class ExtendedAction extends Action
{
	public static final String CONTROL_EVALUATE_PARAMETERS_STRING = "evaluateParameters";
	public static final String CONTROL_PUSH_BINDER_STRING = "pushBinder";
	public static final String CONTROL_POP_BINDER_STRING = "popBinder";
	public static final String CONTROL_LOG_AND_CONTINUE_ON_EXCEPTION_STRING = "logAndContinueOnException";

	/**
	 * Runs once when the class loads, giving each new control name its own power-of-two code.
	 */
	static
	{
		m_codeMap.put(CONTROL_EVALUATE_PARAMETERS_STRING, new Integer(1024));
		m_codeMap.put(CONTROL_PUSH_BINDER_STRING, new Integer(256));
		m_codeMap.put(CONTROL_POP_BINDER_STRING, new Integer(512));
		m_codeMap.put(CONTROL_LOG_AND_CONTINUE_ON_EXCEPTION_STRING, new Integer(2048));
	}

	/**
	 * Every forwarding method calls this, so it must never return null.
	 */
	public abstract Action getAction();

	@Override
	@SuppressWarnings("unchecked")
	public void initMaps()
	{
		getAction().initMaps();
	}


	public void init(int type, String fnct, String params, String cFlag, String err) throws DataException
	{
		getAction().init(type, fnct, params, cFlag, err);
	}

	public Vector getParams()
	{
		return getAction().getParams();
	}

	public int getNumParams()
	{
		return getAction().getNumParams();
	}

	public String getParamAt(int index) throws DataException
	{
		return getAction().getParamAt(index);
	}
	public static Object idcVersionInfo(Object feedback)
	{
		return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $";
	}
}
