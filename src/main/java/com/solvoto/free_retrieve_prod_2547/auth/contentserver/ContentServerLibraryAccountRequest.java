/*
 * Fluent holder of the fields that findOrCreateAccounts sends. Each with-method sets one field and
 * returns the same instance so calls chain, and unset fields stay null, or 0 for libId. The
 * endpoint must be set, because the client dereferences it.
 */
package com.solvoto.free_retrieve_prod_2547.auth.contentserver;

public class ContentServerLibraryAccountRequest {
	private int libId;
	private String controlCode;
	private String email;
	private String endpoint;

	public ContentServerLibraryAccountRequest withLibId(int libId) {
		this.libId = libId;
		return this;
	}

	public ContentServerLibraryAccountRequest withEmail(String email) {
		this.email = email;
		return this;
	}
	
	public ContentServerLibraryAccountRequest withControlCode(String controlCode) {
		this.controlCode = controlCode;
		return this;
	}
	
	public ContentServerLibraryAccountRequest withEndpoint(String endpoint) {
		this.endpoint = endpoint;
		return this;
	}
	
	public int getLibId() {
		return libId;
	}

	public String getEmail() {
		return email;
	}
	
	public String getControlCode() {
		return controlCode;
	}
	
	public String getEndpoint() {
		return endpoint;
	}

}
