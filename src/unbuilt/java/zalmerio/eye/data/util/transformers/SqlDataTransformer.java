/*
 * Fills one column of a data row with the first value returned by a SQL query run through a
 * database account. The query is a message-format pattern: toParameterizedQuery formats it with
 * the row and turns every value that came from the row into a JDBC parameter. transformDataPattern
 * then prepares, binds and runs the query on the DBMedia that setAccount chose. A failed
 * connection, an empty result or a failed query leaves an empty string in the column.
 */
package zalmerio.eye.data.util.transformers;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;

@SuppressWarnings( "serial")
public class SqlDataTransformer extends DataPatternTransformer
{
	protected static final Logger log = Logger.getLogger( SqlDataTransformer.class);
	
    public static final String COL_INDEX_ATT = "colIndex";
    public static final String ACCOUNT_ATT = "account";
    public static final String SQL_ATT = "sql";

    protected ZalmerioMessageFormat sql;
    protected int colIndex;
    protected String account = "";
    protected DBMedia dbMedia;
    /**
     * Lets transformDataPattern log only the first query failure of this instance; later failures
     * are silent.
     */
    private boolean errorFirst = true;

	public SqlDataTransformer()
    {
    }

	public SqlDataTransformer(String account, String sql, int colIndex)
    {
		setSql( sql);
		this.colIndex = colIndex;
		setAccount( account);
    }

    public void setConfiguration(Element elem)
    {
    	super.setConfiguration( elem);
		setColIndex( XMLUtil.getAttribute( elem, COL_INDEX_ATT, -1));
		setAccount( XMLUtil.getAttribute( elem, ACCOUNT_ATT, (String)null));
		setSql( XMLUtil.getAttribute( elem, SQL_ATT, (String)null));
    }

    public Element getConfiguration(Document doc)
    {
        Element e = super.getConfiguration( doc);
        e.setAttribute( COL_INDEX_ATT, String.valueOf( getColIndex()));
        e.setAttribute( ACCOUNT_ATT, getAccount());
        if(sql != null)
        {
			e.setAttribute( SQL_ATT, sql.toPattern());
        }
        return e;
    }

    public Object[] transformDataPattern(Object[] data)
    {
    	Object obj = null;
		if(sql != null && data != null && dbMedia != null && colIndex >= 0)
        {
			// A media that is not connected is connected on demand. If that fails, the column is
			// blanked and no query runs.
			if(!dbMedia.isConnected() && !dbMedia.connect())
        	{
				data[colIndex] = "";
				return data;
        	}
			List<Object> values = new ArrayList<Object>();
        	String query = toParameterizedQuery( data, values);
			if(query != null)
			{
				PreparedStatement stmt = null;

				try
				{
					stmt = dbMedia.getConnection().prepareStatement( query);
					for(int i = 0; i < values.size(); i++)
					{
						// JDBC parameters are 1-based and are bound in the order
						// toParameterizedQuery collected them.
						stmt.setObject( i + 1, values.get( i));
					}
					if(stmt.execute())
					{
						ResultSet rs = stmt.getResultSet();
						if(rs != null && rs.next())
						{
							// Only the first column of the first row is used; a result with no row
							// leaves obj null.
							obj = rs.getObject( 1);
						}
                        rs.close();
					}
				}
				catch(Exception e)
				{
			        if(errorFirst)
			        {
						log.error( "Failed to execute query " + query, e);
						errorFirst = false;
			        }
				}
				finally
				{
					if(stmt != null)
					{
						try
						{
							stmt.close();
						}
						catch(SQLException e)
						{
						}
					}
				}
			}
        }
		// The column is written whenever data and colIndex allow, also after a skipped or failed
		// query, with the result's toString or an empty string.
		if(data != null && colIndex >= 0)
		{
			data[colIndex] = obj == null ? "" : obj.toString();
		}
        return data;
    }

	/**
	 * Formats the SQL pattern with the data, each column value taking a JDBC parameter: a quoted
	 * literal that holds values becomes one text parameter, and a value outside quotes one
	 * parameter of its own, a number when its text reads as one. The parameters are added to
	 * values in order.
	 */
	private String toParameterizedQuery(Object[] data, List<Object> values)
	{
		// The iterator marks characters that came from an argument with
		// MessageFormat.Field.ARGUMENT, and the BitSet records those positions in the formatted
		// text.
		AttributedCharacterIterator it = sql.formatToCharacterIterator( data);
		StringBuilder text = new StringBuilder();
		BitSet valueChars = new BitSet();
		for(char c = it.first(); c != CharacterIterator.DONE; c = it.next())
		{
			valueChars.set( text.length(), it.getAttribute( MessageFormat.Field.ARGUMENT) != null);
			text.append( c);
		}
		StringBuilder query = new StringBuilder();
		int i = 0;
		while(i < text.length())
		{
			if(valueChars.get( i))
			{
				// Adjacent value characters outside quotes become one parameter, even when they
				// come from two arguments. Example: the text "id=42 and n='bob'" gives "id=? and
				// n=?" with the parameters BigDecimal 42 and "bob".
				int end = valueChars.nextClearBit( i);
				query.append( '?');
				values.add( toNumberOrText( text.substring( i, end)));
				i = end;
			}
			else if(text.charAt( i) == '\'')
			{
				StringBuilder literal = new StringBuilder();
				boolean hasValue = false;
				int j = i + 1;
				while(j < text.length())
				{
					if(!valueChars.get( j) && text.charAt( j) == '\'')
					{
						// a doubled quote stands for one quote of the literal
						if(j + 1 < text.length() && text.charAt( j + 1) == '\'' && !valueChars.get( j + 1))
						{
							j++;
						}
						else
						{
							break;
						}
					}
					hasValue |= valueChars.get( j);
					literal.append( text.charAt( j++));
				}
				if(hasValue)
				{
					query.append( '?');
					values.add( literal.toString());
				}
				else
				{
					// A literal with no value text is copied as is, with its quotes and doubled
					// quotes; an unterminated literal runs to the end of the text.
					query.append( text, i, Math.min( j + 1, text.length()));
				}
				i = j + 1;
			}
			else
			{
				query.append( text.charAt( i++));
			}
		}
		return query.toString();
	}

	private static Object toNumberOrText(String text)
	{
		try
		{
			// Any text BigDecimal accepts becomes a number, so "007" gives 7 and "1e3" gives 1E+3;
			// anything else, including text with spaces, stays a String.
			return new BigDecimal( text);
		}
		catch(NumberFormatException e)
		{
			return text;
		}
	}

    public int getExtraColumns()
    {
        return 1;
    }

    public int getColIndex()
    {
        return colIndex;
    }

    public void setColIndex(int colIndex)
    {
        this.colIndex = colIndex;
    }

    public String getAccount()
    {
        return account;
    }

    public void setAccount(String account)
    {
    	// The account is looked up first by id and then by case-insensitive name. dbMedia is
    	// replaced only when an account is found, so an unknown account keeps the previous media.
    	this.account = account;
		AddressBook addresses = AddressBook.getInstance();
		DBAccount acc = ( DBAccount)addresses.getAccountById( account);
		if(acc == null)
		{
			List list = addresses.getAllAccountList();
			for(int i = 0; i < list.size(); i++)
			{
				Account addAcc = ( Account)list.get( i);
				if(addAcc.getAccountName().equalsIgnoreCase( account))
				{
					acc = ( DBAccount)addAcc;
					break;
				}
			}
		}
		if(acc != null)
		{
			dbMedia = ( DBMedia)MediaManager.newInstance().getMediaByAccount( acc);
			dbMedia.setAccount( acc);
		}
    }

    public String getSql()
    {
		return sql == null ? "" : sql.toPattern();
    }

    public void setSql(String sqlPattern)
    {
		this.sql = new ZalmerioMessageFormat( sqlPattern);
    }
	/**
	 * Closes the media when the transformer is garbage-collected.
	 */
	protected void finalize() throws Throwable
	{
		super.finalize();
		if(dbMedia != null)
		{
			dbMedia.close();
		}
	}
}
