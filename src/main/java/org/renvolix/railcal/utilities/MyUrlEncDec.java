/*
 * URL-encodes and decodes with UTF-8, turning null input or any exception into an empty string.
 */
package org.renvolix.railcal.utilities;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class MyUrlEncDec
{
	/**
	 * Matches a trailing "%" followed by at most one character.
	 */
	protected final static Pattern INVALID_STR = Pattern.compile("%.$|%$");
	public static String decode(String aStr)
	{
		try
		{
			if (aStr == null) return "";
			//strip incomplete % escape at end of string, e.g. %9 or %
			return URLDecoder.decode(INVALID_STR.matcher(aStr).replaceAll(""), "UTF-8");
		} catch (Exception e)
		{
			return "";
		}
	}
	
	public static String encode(String aStr)
	{
		try
		{
			if (aStr == null) return "";
			return URLEncoder.encode(aStr, "UTF-8");
		} catch (Exception e)
		{
			return "";
		}
	}
	
}
