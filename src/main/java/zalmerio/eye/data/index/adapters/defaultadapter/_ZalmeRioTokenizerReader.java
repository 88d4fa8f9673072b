/*
 * Splits a query-parser CharStream into tokens separated by whitespace or by configured special
 * characters, returning one token per call. getNextToken first drains any buffered token.
 * Otherwise it skips leading delimiters, reads up to the next delimiter, and wraps the stream's
 * image in a Token with its column range.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.queryparser.flexible.standard.parser.CharStream;

import zalmerio.eye.data.index.SearchEngineManager;

public class _ZalmeRioTokenizerReader
{
    protected CharStream cs;
    protected Token[] tokens;
    /**
     * Index of the next buffered token to return; -1 means none is buffered.
     */
    protected int currToken = -1;
    protected char curChar;
    protected char[] delimeters;

    protected Logger log = Logger.getLogger(getClass());

    public _ZalmeRioTokenizerReader(CharStream cs)
    {
	this.cs = cs;
	init();
    }

    protected void init()
    {
	// A null setting leaves only the built-in whitespace delimiters.
	String delims = SearchEngineManager.getInstance().getConfiguration().getIndexSpecialChars();
	if (delims != null)
	{
	    setDelimetersChars(delims);
	}
    }

    public void setDelimetersChars(String chars)
    {
	delimeters = new char[chars.length()];
	for (int i=0; i<delimeters.length; ++i)
	{
	    delimeters[i] = chars.charAt(i);
	}
    }

    public Token getNextToken()
    {
	Token token = getCurrentToken(); 
	if (token != null)
	{
	    return token;
	}

	tokens = null;
	currToken = -1;
	try
	{
	    // Each BeginToken restarts the token at the next char, so leading delimiters stay out of
	    // the image.
	    curChar = cs.BeginToken();
	    while (curChar != -1 && isCharDelimeter(curChar))
	    {
		curChar = cs.BeginToken();
	    }

	    curChar = cs.readChar();
	    while (curChar != -1)
	    {
		if (isCharDelimeter(curChar))
		{
		    // The delimiter is pushed back so it is not part of this token's image.
		    cs.backup(1);
		    break;
		}
		curChar = cs.readChar();
	    }

	}
	catch (IOException e) { }

	updateTokens();
	return getCurrentToken();
    }

    protected Token getCurrentToken()
    {
	if (tokens == null || currToken < 0 || currToken >= tokens.length)
	{
	    return null;
	}

	// The post-increment returns each buffered token once.
	return tokens[currToken++];
    }

    protected boolean isCharDelimeter(char c)
    {
	// Simple built-in delimeters
	if (c == ' ' || c == '\r' || c == '\n' || c == '\t')
	{
	    return true;
	}

	// Delimeters settings from configuration
	if (delimeters != null)
	{
	    for (int i=0; i<delimeters.length; ++i)
	    {
		if (c == delimeters[i])
		{
		    return true;
		}
	    }
	}

	return false;
    }

    protected void updateTokens()
    {
	String str = cs.GetImage();
	// An empty image leaves tokens null, so getNextToken returns null.
	if (str.length() == 0)
	{
	    return;
	}
	
	tokens = new Token[1];
	tokens[0] = new Token(str, cs.getBeginColumn(), cs.getEndColumn());
	currToken = 0;
    }
}
