/*
 * Behaves as Properties, where the last value put wins. Every value ever put under each key is
 * also kept, in insertion order, and getValues returns that list. A key that was never put gives
 * null.
 */
package daldatra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MemoryMap extends Properties {
	Map m_values;

	public MemoryMap() {
		m_values = new HashMap();
	}

	public Object put(Object key, Object value) {
		List l = (List)m_values.get(key);
		if (l == null) {
			l = new ArrayList();
			m_values.put(key, l);
		}
		l.add(value);
		return super.put(key, value);
	}
	public List getValues(Object key) {
		return (List)m_values.get(key);
	}
	public static Object idcVersionInfo(Object o)
	{
	  return "releaseInfo=7.3.5.185,relengDate=2014-01-06 04:18:30Z,releaseRevision=$Rev: 76219 $";
	}
}
