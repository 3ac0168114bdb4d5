/*
 * Builds one signed OAuth request. The caller sets the URL and method, adds parameters, calls
 * sign, and only then calls buildHeader, because the signature is set only by sign. The URL,
 * method and body themselves are sent by the caller.
 */
package com.torsaria.dofcamera.flickr;

import java.util.ArrayList;
import java.util.List;

import oauth.signer.hmac.util.OAuthSigner;

/**
 * One OAuth 1.0 request signed with HMAC-SHA1. Every parameter added here is signed; those whose
 * names start with "oauth_" also go into the Authorization header, the others are sent by the
 * caller in the URL or the form.
 */
public class OAuthRequest {
	public String method = "GET";
	// sent by the caller; its form fields are signed through addParam
	public String body = "";

	private String url = null;
	/**
	 * Kept in insertion order with duplicates allowed. sign sorts encoded copies of the pairs,
	 * while buildHeader keeps the order in which they were added.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private OAuthSigner signer = new OAuthSigner();
	private String signature = null;

	public OAuthRequest(String consumerSecret) {
		// Replaced by the key given to sign.
		signer.setKey(consumerSecret);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.add(new NameValuePair(name, value));
	}

	public void addGeneratedParam(String name) {
		addParam(name, NetUtils.generateNonce());
	}

	public void addTimestamp(String name) {
		addParam(name, Long.toString(NetUtils.currentTimestamp()));
	}

	/**
	 * Signs method, URL and the parameters sorted by name and value, each percent-encoded, with
	 * key (consumer secret and token secret joined by "&").
	 */
	public void sign(String key) {
		List<String> pairs = new ArrayList<String>();
		for (NameValuePair p : params)
			pairs.add(NetUtils.percentEncode(p.name) + "=" + NetUtils.percentEncode(p.value));
		java.util.Collections.sort(pairs);
		String joined = String.join("&", pairs);
		signer.setKey(key);
		// Example: with method "post" and params b=2 then a=1, the pairs sort to "a=1&b=2". The
		// base string becomes "POST&" plus the encoded URL plus "&a%3D1%26b%3D2", so each value is
		// percent-encoded twice.
		signer.setBaseString(method.toUpperCase() + "&" + NetUtils.percentEncode(url) + "&" + NetUtils.percentEncode(joined));
		signature = signer.getSignature();
	}

	public String buildHeader() {
		StringBuilder header = new StringBuilder("OAuth ");
		for (NameValuePair p : params)
			if (p.name.startsWith("oauth_"))
				header.append(p.name).append("=\"").append(NetUtils.percentEncode(p.value)).append("\", ");
		// Only parameters named oauth_ go in, in insertion order. Names are used as given, and
		// values are percent-encoded and quoted, with the signature always last.
		return header.append("oauth_signature=\"").append(NetUtils.percentEncode(signature)).append("\"").toString();
	}
}
