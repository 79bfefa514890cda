/*
 * Holds the fields of an authentication result, filled in through its setters. userAuthenticated
 * is false until setUserAuthenticated changes it, and the other fields stay null or 0 until set.
 */
package za.co.lannelor.domain;

/**
 * The outcome of an authentication request. A new instance is not authenticated.
 */
public class AuthenticatedUser {

	/**
	 * Set to false explicitly, so a result counts as not authenticated until it is marked
	 * otherwise.
	 */
	private boolean userAuthenticated = false;

	private String authenticationToken;

	/**
	 * 0 until setUserId is called.
	 */
	private int userId;

	private String errorMessage;

	public boolean isUserAuthenticated() {
		return userAuthenticated;
	}

	public void setUserAuthenticated(boolean userAuthenticated) {
		this.userAuthenticated = userAuthenticated;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
