package com.tortarex.xml;

public class MyXml {
	/** The text between the first <tag> and </tag>, or "" when they are missing. */
	public static String getValue(String xml, String tag) {
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		if (start < 0 || end < start)
			return "";
		return xml.substring(start + tag.length() + 2, end);
	}
}
