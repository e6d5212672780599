/*
 * Assembles a URL string from a base path, an ordered parameter map, a raw custom query fragment
 * and an optional '#' bookmark. Setters chain and may be called in any order. getUrl joins the
 * pieces each time it is called, and toUrl, toUri and toString all go through it, so each of them
 * needs a non-empty base URL.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlBuilder {
	
	private String baseUrl = "";
	private String bookmark = "";
	private String customParameters = "";
	/**
	 * Output follows insertion order, and putting an existing key again replaces its value but
	 * keeps its first position. Keys match by equals, so Integer 1 and String "1" are separate
	 * entries.
	 */
	private final Map<Object, Object> parameters = new LinkedHashMap<Object, Object>();
	
	public UrlBuilder(){
		
	}
	
	public UrlBuilder(String baseUrl){
		setBaseUrl(baseUrl);
	}
	
	public UrlBuilder addParameters(Map map){
		for(Object key : map.keySet()){
			addParameter(key.toString(), map.get(key));
		}
		return this;
	}
	
	public UrlBuilder addParameter(Object key, Object value){
		parameters.put(key, value.toString());
		return this;
	}
	
	public UrlBuilder addParameterEncoded(Object key, Object value){
		try {
			// Form encoding turns a space into '+' and '&' into %26. If the charset is refused,
			// the raw text is stored instead.
			addParameter(key, URLEncoder.encode(value.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			addParameter(key, value.toString());
		}
		return this;
	}
	
	public UrlBuilder setBaseUrl(String baseUrl){
		this.baseUrl = baseUrl;
		
		// Example: "list.spr?a=1&b" sets the base to "list.spr" and adds a="1" and b="". The pairs
		// are stored without decoding.
		if(baseUrl.contains("?")){
			int split = baseUrl.indexOf("?");
			this.baseUrl = baseUrl.substring(0, split);
			String[] parameters = baseUrl.substring(split + 1).split("&");
			for(String keyValue : parameters){
				String[] pair = keyValue.split("=");
				String key = pair[0];
				addParameter(key, pair.length > 1 ? pair[1] : "");
			}
		}
		
		return this;
	}
	
	public static void main(String[] args){
		UrlBuilder urlBuilder = new UrlBuilder("Logout.spr");
		urlBuilder.addParameter("integer", 9);
		urlBuilder.addParameter("String", "10");
		urlBuilder.addParameter("integerAsString", "4");
		urlBuilder.addParameter("booleanValue", true);
		urlBuilder.setCustomParameters("myname=Anna&yourname=Tom");
		urlBuilder.setBookmark("footer");
		urlBuilder.getUrl();
	}
	
	public UrlBuilder setCustomParameters(String customParameters){
		// check to make sure any leading & or ? is removed
		if(customParameters != null && customParameters.length() != 0){
			String firstChar = customParameters.substring(0, 1);
			if(firstChar.equals("?") || firstChar.equals("&"))
				customParameters = customParameters.substring(1);
				
			this.customParameters = customParameters;
		}
		
		return this;		
	}
	
	public UrlBuilder setBookmark(String bookmark){
		this.bookmark = bookmark;
		return this;
	}
	
	public String getUrl(){
		assertNotEmpty("baseUrl", baseUrl);
		
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("?");
		
		for(Map.Entry<Object, Object> entry : parameters.entrySet()){
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();
			
			url.append(key).append("=").append(value).append("&");
		}
		
		if(customParameters.length() != 0)
			url.append(customParameters);
		
		// make sure last character is not a & or ?
		int lastCharacterPosition = url.length() - 1;
		// Example: base "p" with a=1 and no custom text gives "p?a=1&", which is trimmed to
		// "p?a=1". With nothing added, "p?" becomes "p". The bookmark is appended only after this
		// trim.
		String lastCharacter = url.substring(lastCharacterPosition);
		if(lastCharacter.equals("&") || lastCharacter.equals("?"))
			url = new StringBuffer(url.substring(0, lastCharacterPosition));
				
		if(bookmark.length() != 0)
			url.append("#").append(bookmark);
		
		return url.toString();
	}
	
	public URL toUrl() throws MalformedURLException{
		// URL needs a protocol, so a relative base such as "Logout.spr" throws
		// MalformedURLException.
		return new URL(getUrl());
	}
	
	public URI toUri() throws MalformedURLException{
		return URI.create(this.toString());
	}
	
	private void assertNotEmpty(String name, String value){
		if(value == null || value.length() == 0)
			throw new IllegalStateException(String.format("%s attribute must be set for each usage of the UrlBuilder", name));
	}

	@Override
	public String toString() {
		return getUrl();
	}

}
