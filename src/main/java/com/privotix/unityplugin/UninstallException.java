/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.privotix.unityplugin;

public class UninstallException extends RuntimeException {
	private static final long serialVersionUID = -8687131088157812075L;

	public UninstallException(String logMsg) {
		super(logMsg);
	}
}
