/*
 * Converts Chinese text between simplified and traditional forms. It first applies a one-to-one
 * character table, then fixed phrase or character replacements. The constructor reads two paired
 * strings from app assets, where position i in one corresponds to position i in the other, and
 * builds sorted lookup arrays from them. Before use, the tables are checked by converting both
 * strings in each direction, and any mismatch throws IllegalArgumentException from the
 * constructor.
 */
package com.branerex.translate;

import com.velmelia.common.utils.StreamUtils;
import com.branerex.BraneRexApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ChineseTranslater 
{
	
	private char[] simpleChars;
	private char[] longedChars;
	private char[] simpleForLongedChars;
	private char[] longedForSimpleChars;
	private String simplifiedString;
	private String traditionalString;
	public enum ChineseCharacter{Simplified, Traditional};

	public ChineseTranslater()
    {
		try
		{
			// If either read fails, the exception is only printed, and initialise then throws on
			// the null string.
			simplifiedString = new String(StreamUtils.toByteArray(BraneRexApplication
					.getContext().getAssets().open("about/s.jpeg")), "UTF-8");
			
			traditionalString = new String(StreamUtils.toByteArray(BraneRexApplication
					.getContext().getAssets().open("about/t.jpeg")), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		initialise();
    }
	
	private void initialise()
	{
		// Characters are paired by position, so both strings must be the same length.
		if (simplifiedString.length() != traditionalString.length())
		{
			throw new IllegalArgumentException();
		}
		
		simpleChars = simplifiedString.toCharArray();
		// Sorting enables binarySearch. longedForSimpleChars holds each sorted character's counterpart,
		// and indexOf picks the first occurrence when a character repeats.
		Arrays.sort(simpleChars);

		longedForSimpleChars = new char[simpleChars.length];
		int i;
		for (i = 0; i < simpleChars.length; i++)
		{
			longedForSimpleChars[i] = traditionalString.charAt(simplifiedString
					.indexOf(simpleChars[i]));
		}

		longedChars = traditionalString.toCharArray();
		Arrays.sort(longedChars);

		simpleForLongedChars = new char[longedChars.length];
		for (i = 0; i < longedChars.length; i++)
		{
			simpleForLongedChars[i] = simplifiedString.charAt(traditionalString
					.indexOf(longedChars[i]));
		}

		// Round-trip checks: each mapping must turn one string into the other and leave the target
		// form unchanged. The checks include the calibre replacements that toLong and toSimple
		// apply.
		if (!toLong(simplifiedString).equals(traditionalString))
		{
			throw new IllegalArgumentException();
		}
		if (!toLong(traditionalString).equals(traditionalString))
		{
			throw new IllegalArgumentException();
		}
		if (!toSimple(simplifiedString).equals(simplifiedString))
		{
			throw new IllegalArgumentException();
		}
		if (!toSimple(traditionalString).equals(simplifiedString))
		{
			throw new IllegalArgumentException();
		}
	}
		
	public String toLong(String simplifiedChinese)
	{
		char[] cs = simplifiedChinese.toCharArray();
		int index;
		for (int i = 0; i < cs.length; i++)
		{
			// Example with a two-pair table "ca"/"CA": simpleChars is "ac" and
			// longedForSimpleChars is "AC", so "cab" becomes "CAb". Characters missing from the
			// table, like b, are kept.
			index = Arrays.binarySearch(simpleChars, cs[i]);
			if (index >= 0)
			{
				cs[i] = longedForSimpleChars[index];
			}
		}
		
		return calibreTraditionalChinese(new String(cs));
	}
	
	/**
	 * Rewrites whole two-character phrases after the character mapping, since a one-character
	 * table cannot vary by neighbour. replaceAll treats each pattern as a regular expression, and
	 * these plain CJK strings match literally.
	 */
	public String calibreTraditionalChinese(String traditionalChinese)
	{
		return traditionalChinese.replaceAll("頭發", "頭髮")
			.replaceAll("發膚", "髮膚")
			.replaceAll("面包", "麵包")
			.replaceAll("面粉", "麵粉")
			.replaceAll("路麵", "路面")
			.replaceAll("胡须", "鬍鬚")
			.replaceAll("胡子", "鬍子")
			.replaceAll("日歷", "日曆")
			.replaceAll("太後", "太后")
			.replaceAll("書簽", "書籤")
			.replaceAll("標簽", "標籤")
		;

	}

	public String toSimple(String traditionalChinese)
	{
		char[] cs = traditionalChinese.toCharArray();
		int index;
		for (int i = 0; i < cs.length; i++)
		{
			index = Arrays.binarySearch(longedChars, cs[i]);
			if (index >= 0)
			{
				cs[i] = simpleForLongedChars[index];
			}
		}
		
		return calibreSimpleChinese(new String(cs));
	}
	
	public String calibreSimpleChinese(String simpleChinese)
	{
		// Runs after the table mapping and rewrites these single characters unconditionally,
		// whatever the table produced for them.
		return simpleChinese.replaceAll("髮", "发")
			.replaceAll("麵", "面")
			.replaceAll("鬍", "胡")
			.replaceAll("曆", "历")
			.replaceAll("臺", "台")
			.replaceAll("讚", "赞")
			.replaceAll("製", "制")
			.replaceAll("裡", "里")
			.replaceAll("籤", "签")
			.replaceAll("麼", "么");
	}
}
