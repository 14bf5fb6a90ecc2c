/* Stand-in for the host's zendatra.common.ServiceException: written from the project's calls (the host itself can't be had). */
package zendatra.common;

/**
 * A failed request. The message is usually an encoded message (see LocaleUtils.encodeMessage).
 * m_errorCode is the negative status code of the request (-1 = general error, see Errors);
 * m_protocolCode is an HTTP-style code for front ends such as WebDAV (-1 = none).
 */
public class ServiceException extends java.lang.Exception {
	public int m_errorCode = Errors.GENERAL_ERROR;
	public int m_protocolCode = -1;

	public ServiceException(String msg) {
		super(msg);
	}
	public ServiceException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
		copyCodes(cause);
	}
	public ServiceException(String msg, Throwable cause) {
		super(msg, cause);
		copyCodes(cause);
	}
	public ServiceException(int errorCode, String msg) {
		super(msg);
		m_errorCode = errorCode;
	}

	private void copyCodes(Throwable cause) {
		if (cause instanceof ServiceException) {
			m_errorCode = ((ServiceException) cause).m_errorCode;
			m_protocolCode = ((ServiceException) cause).m_protocolCode;
		}
	}
}
