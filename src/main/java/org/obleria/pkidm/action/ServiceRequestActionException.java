/*
 * Unchecked exception for a failed action, carrying a message and its cause.
 */
package org.obleria.pkidm.action;

public class ServiceRequestActionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceRequestActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
