/*
 * Holds the block-by-block comparison of two strings and builds views from it. getCommonPattern
 * joins the matched blocks and puts <TEXT> placeholders where blocks differ; that pattern is both
 * the similarity key and the value of the similarity object. getSimilarBlocks collects the matched
 * blocks from the first string, and createFilterCollection turns each of them into a "contain"
 * string filter. toString prints the pattern, both string representations and the similarity.
 */
package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;

/**
 * Holds the result of string similarity computation
 */
public class StringsSimilarityResult extends SimilarityResult
{
	/** StringsBlocks with detailed similarity result */
	protected ArrayList stringsBlocks;

	/** number of tokens in "from" string */
	protected int string1TokenSize;

	/** number of tokens in "to" string */
	protected int string2TokenSize;

	public ArrayList getStringsBlocks()
	{
		return stringsBlocks;
	}

	public void setStringsBlocks(ArrayList stringsBlocks)
	{
		this.stringsBlocks = stringsBlocks;
	}

	public int getString1TokenSize()
	{
		return string1TokenSize;
	}

	public void setString1TokenSize(int string1TokenSize)
	{
		this.string1TokenSize = string1TokenSize;
	}

	public int getString2TokenSize()
	{
		return string2TokenSize;
	}

	public void setString2TokenSize(int string2TokenSize)
	{
		this.string2TokenSize = string2TokenSize;
	}

	public String toString()
	{
		boolean cutLongStrings = true;

		SimilarityResultObject o1 = obj1;
		SimilarityResultObject o2 = obj2;
		
		String s1 = o1.getStringRepresentation();
		// Only representations longer than 150 characters are cut, to their first 150 plus "..."
		// (a 200-character string becomes 153 characters); a null representation prints as "null".
		if (cutLongStrings)
			if (s1 != null && s1.length() > 150)
				s1 = s1.substring(0, 150) + "...";

		String s2 = o2.getStringRepresentation();
		if (cutLongStrings)
			if (s2 != null && s2.length() > 150)
				s2 = s2.substring(0, 150) + "...";

		return "common pattern: " + getCommonPattern() + "\ns1: " + s1 + "\ns2: " + s2 + "\n" + "similarity = " + getSimilarity() + "\n";
	}

	/**
	 * Returns null when no blocks were set, otherwise a list that may be empty. Only matching
	 * blocks are kept, and each one is taken from the first string's side.
	 */
	public ArrayList getSimilarBlocks()
	{
		if (stringsBlocks == null)
			return null;

		ArrayList list = new ArrayList();

		for (int i = 0; i < stringsBlocks.size(); i++)
		{
			StringsBlocks sb = (StringsBlocks) stringsBlocks.get(i);

			if (sb.stringsMatch()) 			
				list.add(sb.getString1Block());
		}

		return list;
	}

	/**
	 * Yields "" when no blocks were set. Matched blocks are appended as they are, with no
	 * separator added here, while each unmatched block adds placeholders followed by a space.
	 */
	public String getCommonPattern()
	{
		if (stringsBlocks == null)
			return "";

		StringBuffer b = new StringBuffer();

		for (int i = 0; i < stringsBlocks.size(); i++)
		{
			StringsBlocks sb = (StringsBlocks) stringsBlocks.get(i);

			if (sb.stringsMatch()) 			
				b.append(sb.getString1Block());
			else
			{
				// Uses the smaller token count of the two sides. For example, 3 tokens against 2
				// gives "<TEXT> <TEXT> ". If either side has no tokens, a single "<TEXT> " is
				// written instead.
				int min = Math.min(sb.getString1TokenSize(), sb.getString2TokenSize());

				if (min>0)
					b.append(createPlaceHolderString(min) + " ");
				else
					b.append("<TEXT> "); 
			}
		}

		return b.toString();
	}

	/**
	 * Joins numTokens copies of "<TEXT>" with single spaces; zero or a negative count gives "".
	 */
	protected String createPlaceHolderString(int numTokens)
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<numTokens;i++)
		{
			if (i>0)
				sb.append(" ");
			
			sb.append("<TEXT>");
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns null when there are no blocks. Otherwise each matched block becomes its own filter
	 * over the given mask, so a result with no matches gives an empty collection.
	 */
	public FilterCollection createFilterCollection(RecordMask mask)
	{
		ArrayList similarBlocks = getSimilarBlocks();

		if (similarBlocks == null)
			return null;
		
		FilterCollection fc = new FilterCollection();

		for (int i = 0; i < similarBlocks.size(); i++)
		{
			StringFilter sf = new StringFilter();
			sf.setIndexing(mask);

			FilterField field = new FilterField((String) similarBlocks.get(i), false, false);

			sf.addField(field);
			sf.setOperation("contain");

			fc.addFilter(sf);
		}

		return fc;
	}
	
	/**
	 * Wraps the common pattern, so two results with the same pattern give equal string values.
	 */
	public SimilarityResultObject getSimilarityObject()
	{
		String s = getCommonPattern();
		if (s==null)
			return null;
		else
			return new StringsSimilarityResultObject(s);
	}
	
	public String getSimilarityKey()
	{
		return getCommonPattern();
	}
}
