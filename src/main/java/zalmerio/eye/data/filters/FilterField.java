/*
 * Holds one filter entry with its case, regexp, wildcard and whole-word settings and compiles it
 * into a matching Pattern plus an identical display Pattern. Plain entries are split into Lucene
 * tokens by SearchTermConverter and joined into a regex by createSearcherPattern; regexp entries
 * are used as given. Both kinds then go through createPattern, which lower-cases text outside
 * escapes when matching ignores case and, for whole-word matching, adds word boundaries chosen
 * from how the expression starts and ends. Settings are read from and written to a DOM "Field"
 * element. Only the constructors, setConfiguration, setEntry and setMatchWholeWords rebuild the
 * patterns; the other setters only store flags, so call them first.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTermConverter;

public class FilterField implements Serializable, Cloneable {

	private static final long serialVersionUID = 1299904010625370654L;

	public static final String ENTRY_ATT = "entry";
	public static final String FIELD_TAG = "Field";
	public static final String CASE_SENSITIVE_ATT = "caseSensitive";
	public static final String REG_EXP_ATT = "isRegExp";
	public static final String MATCH_WHOLE_WORDS_ATT = "matchWholeWords";


	/**
	 * Stands in for a leading or trailing wildcard that borders a letter or digit: any run of
	 * letters and digits, with underscore excluded. createPattern also tests startsWith and
	 * endsWith against this exact text to choose boundaries.
	 */
	public static final String WORD_PREFIX = "[\\w&&[^_]]*";
	/**
	 * Stands in for a wildcard that borders a non-word character; it matches non-word characters
	 * and underscores.
	 */
	public static final String NON_WORD_PREFIX = "[\\W_]*";


	private static transient Logger log = Logger.getLogger(FilterField.class);

	String entry;
	/**
	 * Every rebuild in this class compiles pattern and displayPattern from the same string; they
	 * differ only after setPattern or setDisplayPattern.
	 */
	Pattern pattern = null;
	boolean caseSensitive = false;
	boolean regExp = false;
	boolean wildcard = false;
	boolean matchWholeWords = false;
	Pattern displayPattern = null;

	/**
	 * Read only while createPattern adds whole-word boundaries; changing these flags does not
	 * rebuild the patterns.
	 */
	boolean addWordBoundaryToRegExpStart = true;
	boolean addWordBoundaryToRegExpEnd = true;

	/**
	 * Boundary strings from the latest createPattern call that ran with whole-word matching and
	 * boundaries on. That call computes them before it reads them.
	 */
	protected String wordStartBoundary = null;
	protected String wordEndBoundary = null;

	public FilterField() {
	}

	public FilterField(String entry, boolean cs, boolean re) {
		this(entry, cs, re, false);
	}

	/**
	 * matchWholeWords is still false here, so patterns built by a constructor never carry word
	 * boundaries; call setMatchWholeWords(true) afterwards to rebuild them. A single-token plain
	 * entry leaves both patterns null, and a regexp that fails to compile is only logged.
	 */
	public FilterField(String entry, boolean cs, boolean re, boolean wildcard) {
		this.entry = entry;
		this.caseSensitive = cs;
		this.regExp = re;
		this.wildcard = wildcard;

		if (re) {
			try {
				this.pattern = createPattern(entry);
				this.displayPattern = createPattern(entry);
			} catch (Exception e) {
				log.error("Failed to parse string " + entry, e);
			}
		} else {
			String searcherPattern = createSearcherPattern(entry);
			if(searcherPattern != null) {
				try {
					this.pattern = createPattern(searcherPattern);
					this.displayPattern = createPattern(searcherPattern);
				} catch (Exception e) {
					log.error("Failed to parse string " + searcherPattern, e);
				}
			}
		}

	}

	/**
	 * Builds a regex from the Lucene tokens of a plain entry. If the entry yields exactly one
	 * token, or none are returned, this gives null and no pattern is built from it. For
	 * example, tokens "foo" and "bar" give "foo\s+bar", while a word followed by a
	 * punctuation token joins with "\s*".
	 */
	protected String createSearcherPattern(String entry) {
		String[] searcherEntries = SearchTermConverter.parseToLuceneTokens(entry);
		// An empty token array passes this test and yields an empty string rather than null.
		if (searcherEntries != null && searcherEntries.length!=1) {
			StringBuffer sb = new StringBuffer();
			boolean prevIsWord = false;
			boolean currIsWord = false;
			for (int i = 0; i < searcherEntries.length; i++) {
				String searchEntry = searcherEntries[i];

				// Counts only letters and digits, so a token such as "a_b" is treated as non-word.
				currIsWord = Pattern.matches("[\\w&&[^_]]+", searchEntry);

				if(i > 0) { // whitespace is required between tokens of the same kind, optional otherwise
					if(prevIsWord == currIsWord) {
						sb.append("\\s+");
					}
					else {
						sb.append("\\s*");
					}
				}
				sb.append(ZalmerioUtil.updateRegExpSpecialChars(searchEntry));

				prevIsWord = currIsWord;
			}
			return sb.toString();
		}
		return null;
	}





	public void setConfiguration(Element e) {
		String entry = e.getAttribute(ENTRY_ATT);
		String cs = e.getAttribute(CASE_SENSITIVE_ATT);
		String re = e.getAttribute(REG_EXP_ATT);
		String ww = e.getAttribute(MATCH_WHOLE_WORDS_ATT);

		// The flags are stored before any pattern is built because createPattern reads
		// caseSensitive and matchWholeWords. Under DOM a missing attribute reads as an empty
		// string, so its flag becomes false. If a plain entry gives no searcher pattern, the
		// earlier patterns are kept.
		this.entry = entry;
		this.caseSensitive = cs != null && cs.equals("true");
		this.regExp = re != null && re.equals("true");
		this.matchWholeWords = ww != null && ww.equals("true");

		if (this.regExp) {
			try {
				this.pattern = createPattern(entry);
				this.displayPattern = createPattern(entry);
			} catch (Exception pe) {
				log.error("Failed to parse string " + entry, pe);
			}
		} else {
			String searcherPattern = createSearcherPattern(entry);
			if(searcherPattern != null) {
				try {
					this.pattern = createPattern(searcherPattern);
					this.displayPattern = createPattern(searcherPattern);
				} catch (Exception pe) {
					log.error("Failed to parse string " + searcherPattern, pe);
				}
			}
		}
	}

	/**
	 * Only the entry and three flags are written; wildcard and the two boundary flags are not
	 * stored, and setConfiguration leaves them untouched.
	 */
	public Element getConfigration(Document doc) {
		Element e = doc.createElement(FIELD_TAG);
		e.setAttribute(ENTRY_ATT, entry);
		e.setAttribute(CASE_SENSITIVE_ATT, caseSensitive ? "true" : "false");
		e.setAttribute(REG_EXP_ATT, regExp ? "true" : "false");
		e.setAttribute(MATCH_WHOLE_WORDS_ATT, matchWholeWords ? "true" : "false");
		return e;
	}

	

	/**
	 * Default form: adds word boundaries when whole-word matching is on, with no HTML encoding.
	 */
	public Pattern createPattern(String s) throws Exception {
		return createPattern(s, true);
	}
	
	public Pattern createPattern(String s, boolean addWordBoundaries) throws Exception {
		return createPattern(s, addWordBoundaries, false);
	}

	/**
	 * With caseSensitive true the string is compiled unchanged: no lower-casing, no word
	 * boundaries and no HTML encoding. Exceptions from Pattern.compile reach the caller; every
	 * caller in this class catches and logs them.
	 */
	@SuppressWarnings("unused")
	public Pattern createPattern(String s, boolean addWordBoundaries, boolean doHtmlEncoding) throws Exception {
		Pattern p;

		if (!this.caseSensitive) {
			Pattern fullWordPattern = Pattern.compile("[\\w&&[^_]]");
			Matcher matcher = fullWordPattern.matcher(s);
			StringBuffer sb = new StringBuffer("");
			int end = 0;

			// Each letter or digit is lower-cased together with the gap before it, except when a
			// backslash precedes it, so escapes such as \S or \W keep their meaning. For example,
			// "Foo\Sbar" becomes "foo\Sbar".
			while (matcher.find()) {
				if (matcher.start() == end) {
					// add word character in lower case
					sb.append(matcher.group().toLowerCase());
				} else {
					// add text up to the word character, keeping escapes as they are
					char startChar = s.charAt(matcher.start() - 1);
					if (startChar == '\\') {
						sb.append(s.substring(end, matcher.end()));
					} else {
						sb.append(s.substring(end, matcher.end()).toLowerCase());
					}
				}
				end = matcher.end();
			}

			// Copies whatever follows the last letter or digit. With no letters or digits, end
			// stays 0 and the whole string is copied.
			if (end >= 0 && end < s.length()) {
				sb.append(s.substring(end));
			}

			s = sb.toString();

			// also update beginning and end of regexp pattern for word boundaries with digits
			if (this.isMatchWholeWords()) {
				// The boundaries are recomputed on every call, so each build reflects the current
				// entry and settings.
				if (addWordBoundaries) {
					int containsWord = 0;
					boolean startsWithWord = true;
					boolean endsWithWord = true;

					// An empty string or a bare ".*" skips the analysis, which leaves both flags
					// true.
					if (s.length() > 0 && !s.equals(".*")) {
						// After this call a leading or trailing wildcard may have been replaced by
						// WORD_PREFIX or NON_WORD_PREFIX, and the tests below recognise those
						// directly.
						s = updateWordBoundariesForRegExp(s);

						if(s.startsWith(WORD_PREFIX)) {
							startsWithWord = true;
						}
						else if(s.startsWith(NON_WORD_PREFIX)) {
							startsWithWord = false;
						} else {
							matcher = fullWordPattern.matcher(s.substring(0, 1));
							startsWithWord = matcher.matches();
							if (!this.wildcard && !startsWithWord) {
								startsWithWord = ZalmerioUtil.regExpBorderIsWord(s, true);
							}
						}

						if (s.endsWith(WORD_PREFIX)) {
							endsWithWord = true;
						}
						else if (s.endsWith(NON_WORD_PREFIX)) {
							endsWithWord = false;
						} else {
							matcher = fullWordPattern.matcher(s.substring(s.length() - 1));
							endsWithWord = matcher.matches();

							if (!this.wildcard && !endsWithWord && containsWord==0) {
								endsWithWord = ZalmerioUtil.regExpBorderIsWord(s, false);
							}
						}

					}
					
					SearchEngineConfiguration searchEngineConf = SearchEngineManager.getInstance().getConfiguration();
					// Java's \b treats underscore as a word character, so "\bfoo" misses the "foo"
					// in "x_foo". When the search engine treats underscore as special, an
					// underscore is also accepted as a boundary.
					if(searchEngineConf.isSpecialChar('_')) {
						this.wordStartBoundary = (startsWithWord || containsWord == 1 ? "(\\b|_)" : "");
						this.wordEndBoundary = (endsWithWord || containsWord == 1 ? "(\\b|_)" : "");
					}
					else {
						this.wordStartBoundary = (startsWithWord || containsWord == 1 ? "\\b" : "");
						this.wordEndBoundary = (endsWithWord ? "\\b" : "");	
					}
				}

				if (addWordBoundaries) {
					if (this.addWordBoundaryToRegExpStart) {
						// The start test and the wildcard tests read the raw entry, not s, so an
						// entry beginning with .*, .? or .+ gets no start boundary. Example: the
						// regexp entry "Cat", ignoring case and with underscore not special, gives
						// "\bcat\b".
						if (!this.entry.startsWith(wordStartBoundary) && !this.entry.startsWith(".*") && !this.entry.startsWith(".?") && !this.entry.startsWith(".+"))
							s = wordStartBoundary + s;
					}
					if (this.addWordBoundaryToRegExpEnd) {
						if (!s.endsWith(wordEndBoundary) && !this.entry.endsWith(".*") && !this.entry.endsWith(".?") && !this.entry.endsWith(".+"))
							s = s + wordEndBoundary;
					}
				}

				// HTML encoding runs after the boundaries are added, and only on this path where
				// case is ignored and whole words are required.
				if (doHtmlEncoding) {
					s = WebUtil.doHTMLEncoding(s);
				}

			}

		}

		p = null;
		p = Pattern.compile(s);
		return p;
	}

	/**
	 * Strips one leading and one trailing dot or whitespace character followed by quantifiers,
	 * such as ".*". Each stripped part is replaced by WORD_PREFIX or NON_WORD_PREFIX, depending on
	 * whether the neighbouring text begins or ends with a word character or a \w or \d escape.
	 * Example: ".*foo" becomes "[\w&&[^_]]*foo", so the wildcard cannot run past the word. When
	 * nothing is stripped, the string is returned unchanged.
	 */
	protected String updateWordBoundariesForRegExp(String s)  {
		Pattern p = Pattern.compile("\\w");
		Matcher m;
		Pattern allAtStart = Pattern.compile("^[\\.\\s][\\+\\*\\?]+");
		Pattern allAtEnd = Pattern.compile("[\\.\\s][\\+\\*\\?]+$");
		String g;

		boolean addPrefix = false;
		boolean addSuffix = false;
		boolean startsWithWord = true;
		boolean endsWithWord = true;

		if (s.length() > 0) {
			String partial = s;

			m = allAtStart.matcher(partial);
			if(m.find()) {
				// cut into first group
				g = m.group();
				partial = partial.substring(g.length());
				addPrefix = true;
			}
			
			m = allAtEnd.matcher(partial);
			if(m.find()) {
				// cut into last group
				g = m.group();
				partial = partial.substring(0, partial.length()-g.length());
				addSuffix = true;
			}

			m = p.matcher(partial.substring(0, 1));
			startsWithWord = m.matches();
			if(!startsWithWord) {
				startsWithWord = partial.startsWith("\\w") || partial.startsWith("\\d");
			}
			
			// The Java literal yields the class [\\w\\d], which matches a backslash, 'w' or 'd',
			// followed by optional quantifiers. For "ab\d+" the last find is "d+", which reaches
			// the end, so endsWithWord becomes true.
			Pattern wp = Pattern.compile("[\\\\w\\\\d][\\+\\*\\?]*");
			m = p.matcher(partial.substring(partial.length() - 1));
			endsWithWord = m.matches();
			if(!endsWithWord) {
				// check for groups of repetition
				m = wp.matcher(partial);
				int end = 0;
				while(m.find()) {
					end = m.end();
				}
				if(end == partial.length()) {
					endsWithWord = true;
				}
			}
			
			if(addPrefix) {
				s = (startsWithWord ? WORD_PREFIX : NON_WORD_PREFIX) + partial;
			}
			
			if(addSuffix) {
				s = (addPrefix ? s : partial) + (endsWithWord ? WORD_PREFIX : NON_WORD_PREFIX);
			}
		}

		return s;
	}


	public String getEntry() {
		return entry;
	}

	/**
	 * Unlike the constructors and setConfiguration, this method clears both patterns when a plain
	 * entry gives no searcher pattern. Set caseSensitive, regExp and matchWholeWords first,
	 * because the rebuild uses their current values.
	 */
	public void setEntry(String entry) {
		this.entry = entry;

		// Both regexp and plain entries are rebuilt here.
		if (!isRegExp()) {
			String searcherPattern = createSearcherPattern(entry);
			if(searcherPattern != null) {
				try {
					this.pattern = createPattern(searcherPattern);
					this.displayPattern = createPattern(searcherPattern);
				} catch (Exception e) {
					log.error("Failed to parse string " + searcherPattern, e);
				}
			} else {
				this.pattern = null;
				this.displayPattern = null;
			}
		} else {
			try {
				this.pattern = createPattern(entry);
				this.displayPattern = createPattern(entry);
			} catch (Exception e) {
				log.error("Failed to parse string " + entry, e);
			}
		}
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * Only stores the flag; the patterns change on the next setEntry, setMatchWholeWords or
	 * setConfiguration call.
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isRegExp() {
		return regExp;
	}

	/**
	 * Only stores the flag; setEntry afterwards picks the regexp or plain path from it.
	 */
	public void setRegExp(boolean regExp) {
		this.regExp = regExp;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}

	public Pattern getPattern() {
		return pattern;
	}

	/**
	 * Replaces only the matching pattern; displayPattern keeps its value.
	 */
	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public boolean isMatchWholeWords() {
		return matchWholeWords;
	}

	/**
	 * Rebuilds both patterns only when the value actually changes, so setting the same value again
	 * keeps the current patterns.
	 */
	public void setMatchWholeWords(boolean matchWholeWords) {
		boolean wasMatchWholeWords = isMatchWholeWords();
		this.matchWholeWords = matchWholeWords;

		if (wasMatchWholeWords != matchWholeWords) {
			String entry = getEntry();
			if(this.regExp) {
				try {
					this.pattern = createPattern(entry);
					this.displayPattern = createPattern(entry);
				} catch (Exception e) {
					log.error("Failed to update pattern " + entry, e);
				}
			} else {
				String searcherPattern = createSearcherPattern(entry);
				if(searcherPattern != null) {
					try {
						this.pattern = createPattern(searcherPattern);
						this.displayPattern = createPattern(searcherPattern);
					} catch (Exception pe) {
						log.error("Failed to parse string " + searcherPattern, pe);
					}
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof FilterField) {
			FilterField f = (FilterField) obj;
			return f.getEntry().equals(this.entry) && f.caseSensitive == this.caseSensitive && f.matchWholeWords == this.matchWholeWords && f.regExp == this.regExp;
		}
		return false;
	}

	@Override
	public Object clone() {
		FilterField ff = null;
		try {
			ff = (FilterField) super.clone();
		} catch (Exception e) {
			log.error("Failed to clone filter field " + this.toString(), e);
		}
		return ff;
	}

	public Pattern getDisplayPattern() {
		return displayPattern;
	}

	public void setDisplayPattern(Pattern displayPattern) {
		this.displayPattern = displayPattern;
	}

	public boolean isAddWordBoundaryToRegExpStart() {
		return addWordBoundaryToRegExpStart;
	}

	public void setAddWordBoundaryToRegExpStart(boolean addWordBoundaryToRegExpStart) {
		this.addWordBoundaryToRegExpStart = addWordBoundaryToRegExpStart;
	}

	public boolean isAddWordBoundaryToRegExpEnd() {
		return addWordBoundaryToRegExpEnd;
	}

	public void setAddWordBoundaryToRegExpEnd(boolean addWordBoundaryToRegExpEnd) {
		this.addWordBoundaryToRegExpEnd = addWordBoundaryToRegExpEnd;
	}
}
