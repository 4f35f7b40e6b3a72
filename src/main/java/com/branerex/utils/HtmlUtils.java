/*
 * Text helpers for book markup. cleanHtml strips the wrapper around a document's body,
 * convertUnsupportedTag turns svg images into img tags and drops blockquote tags, and
 * convertMobiTag renames MOBI attributes to their HTML names. findTagIndex scans raw bytes for one
 * of three tags and returns the offset just past it, so a caller can cut a buffer at a tag
 * boundary.
 */
package com.branerex.utils;

import com.velmelia.android.Trace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

	private static final String TAG = HtmlUtils.class.getName();
	
	/**
	 * Matches from the opening html tag through the opening body tag, so the head is removed with
	 * it; DOTALL lets the match span lines.
	 */
	private static final Pattern NON_BODY_HEADER_PATTERN = Pattern.compile("<html[^>]*>(.*?)<body[^>]*>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern HEAD_PATTERN = Pattern.compile("<head[^>]*>(.*?)</head>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern BODY_PATTERN = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern XLINK_PATTERN = Pattern.compile("xlink:href=\"(.*?)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern SVG_PATTERN = Pattern.compile("<[^>]*svg[^>]*>(.*?)</[^>]*svg>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern BLOCKQUOTE_PATTERN = Pattern.compile("<blockquote[^>]*>(.*?)</blockquote>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern RECINDEX_IMAGE_PATTERN = Pattern.compile("<img recindex=(.*?)/>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public static String cleanHtml(String html) {

		String cleanedHtml = html;
		
		cleanedHtml = cleanedHtml.replaceAll("<\\?xml(.*?)\\?>", ""); // Remove the xml "<?xml version="1.0" encoding="UTF-8" standalone="no" ?>"
		// Removes every <! span up to its first >, the doctype included.
		cleanedHtml = cleanedHtml.replaceAll("<!(.*?)>", ""); // Remove the doctype
		// Remove everything from <html> up to and including <body>
		Matcher m = NON_BODY_HEADER_PATTERN.matcher(cleanedHtml);
		if (m.find()) {
			cleanedHtml = m.replaceFirst("");
		}
		// Only the first closing body and html tags are removed, and these two matches are
		// case-sensitive.
		cleanedHtml = cleanedHtml.replaceFirst("</body>", "");
		cleanedHtml = cleanedHtml.replaceFirst("</html>", "");
		
		return cleanedHtml;
	}
	
	public static String convertUnsupportedTag(String html) {
		String cleanedHtml = html;
		
		// Get the SVG tags
		Matcher xlinkMatcher = XLINK_PATTERN.matcher(cleanedHtml);
		// The matcher walks the original html while cleanedHtml is rewritten. Each href found
		// replaces the first svg element still left, so with two svg elements the first gets the
		// first href and the second gets the second.
		while (xlinkMatcher.find()) {
			String path = xlinkMatcher.group(1);
			Matcher svgMatcher = SVG_PATTERN.matcher(cleanedHtml);
			cleanedHtml = svgMatcher.replaceFirst("<img src=\"" + path + "\"/>"); // replace each svg with <img> tag
			Trace.d(TAG, "Replaced a SVG Tag <" + path + ">");
		}
		
		// Remove the <blockquote> and </blockquote> tags, keeping their content.
		cleanedHtml = cleanedHtml.replaceAll("<blockquote[^>]*>", "").replaceAll("</blockquote>", "");
		
		return cleanedHtml;
	}
	
	public static String convertMobiTag(String html) {
		
		String cleanedHtml = html;
		// The leading space limits the rewrite to attribute names, so <img recindex=.../> becomes
		// <img src=.../>.
		cleanedHtml = cleanedHtml.replaceAll(" recindex=", " src=");
		cleanedHtml = cleanedHtml.replaceAll(" filepos=", " href=");
		return cleanedHtml;
	}

	/**
	 * Returns the index just after the first match of the tag in buf, or 0 when there is none; any
	 * other tag, such as Html_End, throws.
	 */
	public static int findTagIndex(byte[] buf, Tag tag) {
		switch (tag) {
		case Paragraph_End: // </p>
			return findParagraphEnd(buf);
		case New_Line: // <br/>
			return findNewLineEnd(buf);
		case MOBI_Page_Break: // <mbp:pagebreak/>
			return findMobiPageBreak(buf);
		default:
			throw new IllegalStateException("Unhandled Tag: " + tag);
		}
		
	}
	
	private static int findParagraphEnd(byte[] buf) {
		// state counts how many bytes of </p> have been matched in a row. A byte outside the tag's
		// letters resets it, while a letter out of order leaves it as is. For "ab</p>" the state
		// reaches 4 at index 5, so 6 is returned.
		int state = 0;
		
		for (int i = 0; i < buf.length; ++i) {
			
			switch (buf[i]) {
			case '<': 
				if (state == 0) {
					state++;
				}
				break;
			case '/':
				if (state == 1) {
					state++;
				}
				break;
			case 'p':
				if (state == 2) {
					state++;
				}
				break;
			case '>':
				if (state == 3) {
					state++;
				}				
				break;
			default:
				state = 0;
				break;
			}
			
			if (state == 4) {

				return i + 1;
			}
		}
		return 0;
	}
	
	private static int findNewLineEnd(byte[] buf) {
		// Same scan for the exact bytes <br/>; a space, as in <br />, resets the state, so that
		// form is not found.
		int state = 0;
		
		for (int i = 0; i < buf.length; ++i) {
			
			switch (buf[i]) {
			case '<': // <
				if (state == 0) {
					state++;
				}
				break;
			case 'b': // b
				if (state == 1) {
					state++;
				}
				break;
			case 'r': // r
				if (state == 2) {
					state++;
				}
				break;
			case '/': // /
				if (state == 3) {
					state++;
				}
				break;
			case '>': // >
				if (state == 4) {
					state++;
				}				
				break;
			default:
				state = 0;
				break;
			}
			
			if (state == 5) {
				
				return i + 1;
			}
		}
		
		return 0;
	}
	
	private static int findMobiPageBreak(byte[] buf) { 	// <mbp:pagebreak/>
		// Each state is the number of tag bytes matched so far. Letters that occur twice in the
		// tag (b, p, a and e) advance from either of their two positions.
		int state = 0;

		for (int i = 0; i < buf.length; ++i) {

			switch (buf[i]) {
			case '<': // <
				if (state == 0) {
					state++;
				}
				break;
			case 'm': // m
				if (state == 1) {
					state++;
				}
				break;
			case 'b': // b
				if (state == 2 || state == 9) {
					state++;
				}
				break;
			case 'p': // p
				if (state == 3 || state == 5) {
					state++;
				}
				break;
			case ':': // :
				if (state == 4) {
					state++;
				}
				break;
			case 'a': // a
				if (state == 6 || state == 12) {
					state++;
				}
				break;
			case 'g': // g
				if (state == 7) {
					state++;
				}
				break;
			case 'e': // e
				if (state == 8 || state == 11) {
					state++;
				}
				break;
			case 'r': // r
				if (state == 10) {
					state++;
				}
				break;
			case 'k': // k
				if (state == 13) {
					state++;
				}
				break;
			case '/': // /
				if (state == 14) {
					state++;
				}
				break;
			case '>': // >
				if (state == 15) {
					state++;
				}
				break;
			default:
				state = 0;
				break;
			}

			if (state == 16) {

				return i + 1;
			}
		}
		return 0;
	}
	
	public static enum Tag {
		Paragraph_End ("</p>"),
		New_Line ("<br/>"),
		Html_End ("</html>"),
		MOBI_Page_Break ("<mbp:pagebreak/>");
		
		private String text;
		
		Tag(String text) {
			this.text = text;
		}
		
		public String getText() {
			return text;
		}
	}
}
