/*
 * Checked exception for application errors, carrying a message and optionally the underlying
 * cause.
 */
package com.solsazo.jobchat.exception;

/**
 * 此应用级异常
 */
public class JobChatException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobChatException(String message) {
		super(message);
	}

	public JobChatException(String message, Throwable cause) {
		super(message, cause);
	}
}
