/* Stand-in for the host's zendatra.shared.ComponentClassFactory: written from the project's calls (the host itself can't be had). */
package zendatra.shared;

import zendatra.common.*;

/** Creates objects by class name through the class's public no-arg constructor. */
public class ComponentClassFactory {
	/**
	 * A new instance of className; name is the object's role (used in the message). On failure a
	 * ServiceException with the error key (an encoded message such as "!key") and the class name.
	 */
	public static Object createClassInstance(String name, String className, String errKey) throws ServiceException {
		try {
			return Class.forName(className).getConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
			String key = errKey == null || errKey.length() == 0 ? "csUnableToCreateClass" : errKey.startsWith("!") ? errKey.substring(1) : errKey;
			throw new ServiceException(LocaleUtils.encodeMessage(key, null, className), cause);
		}
	}
}
