// Stand-in for the Facebook SDK FacebookRequestError: why a Graph request failed.
package com.facebook;

public final class FacebookRequestError {
	private final String errorMessage;
	private final FacebookException exception;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
		this.exception = new FacebookException(errorMessage);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public FacebookException getException() {
		return exception;
	}
}
