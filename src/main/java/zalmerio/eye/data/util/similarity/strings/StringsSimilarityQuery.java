package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

/**
 * Query comparing two strings token by token; clone is shallow, so the pattern lists and the
 * strings source stay shared with the copy.
 */
public class StringsSimilarityQuery extends SimilarityQuery implements Cloneable
{
	/** Default pattern for numbers */
	public static final String DEFAULT_NUMBER_PATTERN = "\\d+";
	
	/** Regular expression pattern to split tokens */
	protected String delimiter = null;

	/** Ignore numbers in similarity comparisons */
	protected boolean ignoreNumbers = true;

	/** Ignore dates in similarity comparisons */
	protected boolean ignoreDates = true;

	/** List of regular expression patterns for dates */
	protected List datePatterns = new ArrayList();

	/** List of regular expression patterns for numbers */
	protected List numberPatterns = new ArrayList();

	/** Iterator of all strings to compare with the strings defined below */
	protected StringsSource stringsSource;

	/** Include only strings what match the patterns specified here */
	protected List includePatterns;

	/** Exclude all the strings that match the patterns specified here */
	protected List excludePatterns;
	
	/** Check if the tokens in the strings match */
	protected boolean checkTokensMatch = true;
	
	/**
	 * Defaults the delimiter to runs of whitespace; the two-argument constructor leaves it null.
	 */
	public StringsSimilarityQuery()
	{
		setDelimiter("\\s+");
	}

	public StringsSimilarityQuery(Object obj1, Object obj2)
	{
		super(obj1, obj2);
	}

	/**
	 * Returns a new array on each call; changes to it do not reach the query.
	 */
	public String[] getDatePatterns()
	{
		return (String[]) datePatterns.toArray(new String[datePatterns.size()]);
	}

	/**
	 * Keeps the given list itself, so a later addDatePattern adds to the caller's list; a null
	 * list makes both calls throw.
	 */
	public void setDatePatterns(List datePatterns)
	{
		this.datePatterns = datePatterns;
	}

	public void addDatePattern(String datePattern)
	{
		datePatterns.add(datePattern);
	}

	public boolean isIgnoreDates()
	{
		return ignoreDates;
	}

	public void setIgnoreDates(boolean ignoreDates)
	{
		this.ignoreDates = ignoreDates;
	}

	public boolean isIgnoreNumbers()
	{
		return ignoreNumbers;
	}

	public void setIgnoreNumbers(boolean ignoreNumbers)
	{
		this.ignoreNumbers = ignoreNumbers;
	}

	public String getString1()
	{
		return (String) super.getObj1();
	}

	public String getString2()
	{
		return (String) super.getObj2();
	}

	public String getDelimiter()
	{
		return delimiter;
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	/**
	 * Returns null when no strings source is set, the same value a source gives when it runs out.
	 */
	public Object getNextObject() 
	{
		return getNextString();
	}

	public String getNextString()
	{
		if (stringsSource != null)
			return stringsSource.nextString();
		else
			return null;
	}

	public Object clone()
	{
		StringsSimilarityQuery query = null;

		query = (StringsSimilarityQuery) super.clone();

		return query;
	}

	/**
	 * The list is created on first use, so getExcludePatterns stays null until a pattern is added
	 * or set.
	 */
	public void addExcludePattern(String p)
	{
		if (excludePatterns == null)
			excludePatterns = new ArrayList();

		excludePatterns.add(p);
	}

	/**
	 * The list is created on first use, so getIncludePatterns stays null until a pattern is added
	 * or set.
	 */
	public void addIncludePattern(String p)
	{
		if (includePatterns == null)
			includePatterns = new ArrayList();

		includePatterns.add(p);
	}

	public StringsSource getStringsSource()
	{
		return stringsSource;
	}

	public void setStringsSource(StringsSource stringsSource)
	{
		this.stringsSource = stringsSource;
	}

	public List getExcludePatterns()
	{
		return excludePatterns;
	}

	public void setExcludePatterns(List excludePatterns)
	{
		this.excludePatterns = excludePatterns;
	}

	public List getIncludePatterns()
	{
		return includePatterns;
	}

	public void setIncludePatterns(List includePatterns)
	{
		this.includePatterns = includePatterns;
	}

	public boolean isCheckTokensMatch()
	{
		return checkTokensMatch;
	}

	public void setCheckTokensMatch(boolean checkTokensMatch)
	{
		this.checkTokensMatch = checkTokensMatch;
	}
}
