/*
 * Caption choices, each tied to the label stored in preferences, and lookups ignore case, so the
 * upper-case French label still matches. findByLanguage maps null or unknown text to OFF:
 * "spanish" gives SPANISH, while "German" gives OFF.
 */
package com.solvoto.free_retrieve_prod_2547.captions;

public enum Captions {
	OFF("Off"), ENGLISH("English"), SPANISH("Spanish"), FRENCH("FRENCH");
	
	private String language;

	
	private Captions(String language) {
		this.language = language;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public static Captions findByLanguage(String language) {
		
		if (language != null) {
		
		for (Captions caption : Captions.values()) {
			if (caption.getLanguage().equalsIgnoreCase(language)) {
				return caption;
			}
		}
		
		}
		
		return OFF;
	}
	
	public boolean matches(String language) {
		return this.language.equalsIgnoreCase(language);
	}

    public boolean matches(Captions captions) {
        return this.language.equalsIgnoreCase(captions.language);
    }
}
