/*
 * Stateless static helpers that the upload code uses to encode values and URLs, to make OAuth
 * nonces and timestamps, and to read facts about a local file. percentEncode builds on urlEncode,
 * and the only shared state is one SecureRandom.
 */
package com.torsaria.dofcamera.flickr;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * Encoding, URL, OAuth and file helpers shared by the upload tasks.
 */
public class NetUtils
{
	private static final SecureRandom random = new SecureRandom();

	// percent-encoding of RFC 3986, as OAuth 1.0 signs and sends its values
	public static String percentEncode( String value )
	{
		// Example: URLEncoder turns "a b*~" into "a+b*%7E", and the three replacements then give
		// "a%20b%2A~".
		return urlEncode( value ).replace( "+", "%20" ).replace( "*", "%2A" ).replace( "%7E", "~" );
	}

	// application/x-www-form-urlencoded value
	public static String urlEncode( String value )
	{
		try
		{
			// UTF-8 is always supported, so the catch only turns the checked exception into an
			// unchecked one.
			return URLEncoder.encode( value, "UTF-8" );
		}
		catch ( java.io.UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
	}

	// the URL with every character that a URL may not hold percent-encoded; unchanged if it can't be read
	public static String normalizeUrl( String url )
	{
		try
		{
			URL u = new URL( url );
			// The multi-argument URI constructor quotes characters a URI may not hold, so a space
			// in the path becomes %20. toASCIIString also encodes non-ASCII characters, and a port
			// of -1 means none.
			return new URI( u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef() ).toASCIIString();
		}
		catch ( Exception e )
		{
			return url;
		}
	}

	// random hex string for OAuth nonces and states
	public static String generateNonce()
	{
		// Gives 128 random bits in hex; leading zeros are dropped, so the result has at most 32
		// characters and may be shorter.
		return new java.math.BigInteger( 128, random ).toString( 16 );
	}

	// seconds since the epoch, as OAuth timestamps count
	public static long currentTimestamp()
	{
		return System.currentTimeMillis() / 1000;
	}

	public static String getFileName( String path )
	{
		return new File( path ).getName();
	}

	public static long fileSize( String path )
	{
		return new File( path ).length();
	}

	public static String mimeType( String path )
	{
		String type = URLConnection.guessContentTypeFromName( path );
		return type != null ? type : "application/octet-stream";
	}
}
