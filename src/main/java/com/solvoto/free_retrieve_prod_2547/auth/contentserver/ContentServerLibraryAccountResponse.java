/*
 * Fluent result holder whose fields both stay null when the server reply had no body, so callers
 * must check userId before unboxing it.
 */
package com.solvoto.free_retrieve_prod_2547.auth.contentserver;

public class ContentServerLibraryAccountResponse {
	private String authKey;
	private Integer userId;

	public ContentServerLibraryAccountResponse withAuthKey(String authKey) {
		this.authKey = authKey;
		return this;
	}

	public ContentServerLibraryAccountResponse withUserId(int userId) {
		this.userId = userId;
		return this;
	}

	public String getAuthKey() {
		return authKey;
	}

	public Integer getUserId() {
		return userId;
	}
	
}
