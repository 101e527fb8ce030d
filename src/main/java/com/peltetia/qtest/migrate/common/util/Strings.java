/*
 * String helpers: HTML-to-text conversion built on Jsoup whitelist cleaning plus entity
 * unescaping, space-only trimming, URL and Base64 encoding, and small null-tolerant checks. The
 * HTML helpers return a single space instead of an empty string for blank input or output.
 */
package com.peltetia.qtest.migrate.common.util;

import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public final class Strings {
	private Strings() {
	}

	/**
	 * Trims the result, so blank input yields "" instead of the " " that html2TextWithSpace
	 * returns.
	 */
	public static String html2Text(String html) {
		return html2TextWithSpace(html).trim();
	}
	
	public static String html2TextWithSpace(String html) {
		if (StringUtils.isNotBlank(html)) {
			// Block tags are kept so that their closing tags can become line breaks below; other
			// tags are dropped and their text is kept.
			String temp = removeAllHtmlTagsExceptTags(html, "br", "p", "li", "div");
			temp = temp.replaceAll("<div>", "");
			temp = temp.replaceAll("<p>", "");
			temp = temp.replaceAll("<li>", "");

			// Line breaks already in the cleaned markup are removed first, so only closing div, p
			// and li tags produce newlines, e.g. "<p>a</p><p>b</p>" becomes "a\nb\n".
			temp = temp.replaceAll("\n ", "");
			temp = temp.replaceAll(" \n", "");
			temp = temp.replaceAll("\n", "");
			temp = temp.replaceAll("</div>", "\n");
			temp = temp.replaceAll("</p>", "\n");

			temp = temp.replaceAll("</li>", "\n");
			temp = temp.replaceAll("<br />", "\n");
			// XML entities are unescaped first, then HTML4 entities.
			temp = StringEscapeUtils.unescapeXml(temp);
			temp = StringEscapeUtils.unescapeHtml4(temp);
			if(temp ==null || "".equals(temp)) {
				return " ";
			}
			return temp;
		}
		return " ";
	}

	/**
	 * Null, blank or "" input gives " "; unlike html2TextWithSpace, this returns markup with br,
	 * p, ul, li and div still in place.
	 */
	public static final String body(String html) {
		if ("".equals(html)) {
			return " ";
		}
		String result = removeAllHtmlTagsExceptTags(html, "br", "p", "ul", "li", "div");
		return "".equals(result) ? " " : result;
	}

	public static String removeAllHtmlTagsExceptTags(String html, String... tags) {
		if (StringUtils.isBlank(html)) {
			return "";
		}
		// A fresh Whitelist allows no attributes, so even the kept tags lose their attributes.
		Whitelist whitelist = new Whitelist();
		whitelist.addTags(tags);
		return Jsoup.clean(html, whitelist);
	}

	/**
	 * Only the space character counts, so tabs and newlines stay; an all-space string becomes "".
	 */
	public static String trimLeft(String str) {
		if (str != null) {
			int len = str.length(), start = len;
			for (int i = 0; i < len; i++) {
				if (str.charAt(i) != ' ') {
					start = i;
					break;
				}
			}

			if (start > 0) {
				return str.substring(start, len);
			}

			return str;
		}

		return str;
	}

	/**
	 * Works like trimLeft from the other end: end stays -1 for an all-space string, which gives
	 * "".
	 */
	public static String trimRight(String str) {
		if (str != null) {
			int len = str.length(), end = -1;

			for (int i = len - 1; i >= 0; i--) {
				if (str.charAt(i) != ' ') {
					end = i;
					break;
				}
			}

			if (end + 1 < len) {
				return str.substring(0, end + 1);
			}

			return str;
		}
		return str;
	}

	public static String buildIdWithSuffix(String id, String suffix) {
		return id + "_" + suffix;
	}			

	/**
	 * Trims whitespace, then removes only one trailing slash, so " a// " gives "a/".
	 */
	public static String trimEndSlash(String s) {
		if(s == null){
			return s;
		}
		return s.trim()
                .replaceAll("/$","");
	}

	/**
	 * Uses form encoding, so a space becomes "+"; any exception returns the input unchanged.
	 */
	public static String encodeUrl(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			return url;
		}
		
	}
	public static byte[] getBytes(String s){
		if(null==s){
			return new byte[0];
		}
		return s.getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * Encodes the UTF-8 bytes, and null is returned as null.
	 */
	public static String encodeBase64(String url) {
		if(null==url){
			return url;
		}
		try {
			return  Base64.encodeBase64String(getBytes(url));
		} catch (Exception e) {
			return url;
		}
		
	}

	/**
	 * A whitespace-only string does not count as empty here.
	 */
	public static boolean isNullOrEmpty(String string) {
	    return string == null || string.isEmpty();
	}
}
