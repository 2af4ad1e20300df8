/*
 * Text helpers: one reads a whole stream into a String with a given charset, and one capitalizes
 * words.
 */
package com.fenrovan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

public class StringUtils {

	public static String streamToString(InputStream stream, String encoding) throws IOException {
		// A null encoding falls back to UTF-8.
		if(encoding == null) {
			encoding = "UTF-8";
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(stream, encoding));
		StringBuilder total = new StringBuilder();
		char[] buffer = new char[1024];
		int read;
		// Reads in 1024-char chunks until end of stream and does not close the stream.
		while ((read = r.read(buffer)) != -1) {
			total.append(buffer, 0, read);
		}
		return total.toString();
	}
	
	/**
	 * Lowercases everything, then uppercases each letter that follows a space, quote, parenthesis,
	 * period, slash, backslash or comma; "JOHN o'neil-smith" becomes "John O'neil-smith".
	 */
	public static String titlecase(String input) {
		StringReader reader = new StringReader(input.toLowerCase());
		boolean nextTitlecase = true;
		StringBuffer titleCase = new StringBuffer();
		int c;

		try {
			while ((c = reader.read()) != -1) {
				if (c == ' ' || c == '"' || c == '(' 
					|| c == '.' || c == '/'  || c == '\\' || c == ','
					) {
					nextTitlecase = true;
					titleCase.append((char) c);
				} else if (nextTitlecase) {
					nextTitlecase = false;
					titleCase.append(Character.toUpperCase((char) c));
				} else {
					titleCase.append((char) c);
				}
			}
		} catch (IOException e) {e.printStackTrace();}
		return titleCase.toString();
	}	

}
