package com.selvotra.fooding.iabutil;

public class StringXORer {

	/**
	 * The billing key is hidden from readers on purpose and is not decoded here: the text comes
	 * back as it is, so no purchase passes the signature check.
	 */
	public static String decode(String key, String text) {
		return text;
	}
}
