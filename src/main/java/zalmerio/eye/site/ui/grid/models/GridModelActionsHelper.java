/*
 * Builds the XML reply strings that grid actions return. Each has the shape
 * <root><result/><message/>, then optional <params/> and <rowIds/>, then </root>. One family takes
 * a boolean success flag and the other an int execution status. Shorter overloads pass null for
 * params and rowIds, and the int family escapes the message by default.
 */
package zalmerio.eye.site.ui.grid.models;

import zalmerio.eye.util.XMLUtil;

public class GridModelActionsHelper
{
	public static String getResultXML( boolean success, String message )
	{
		return getResultXML( success, message, null, null );
	}

	public static String getResultXML( boolean success, String message, String paramsList )
	{
		return getResultXML( success, message, paramsList, null );
	}

	public static String getResultXML( boolean success, String message, String paramsList, String rowIds )
	{
		// For example, (true, "ok") gives
		// "<root><result>true</result><message>ok</message></root>".
		StringBuffer result = new StringBuffer();

		result.append( "<root>" );

		result.append( "<result>" );
		result.append( success );
		result.append( "</result>" );

		result.append( "<message>" );

		message = XMLUtil.replaceXmlSpecialChar( message );
		result.append( message );

		result.append( "</message>" );

		// The params and rowIds elements are written only for non-null arguments. Params text is
		// escaped, but rowIds is inserted exactly as given, so callers must pass text already
		// valid inside XML.
		if( paramsList != null )
		{
			paramsList = XMLUtil.replaceXmlSpecialChar( paramsList );

			result.append( "<params>" );
			result.append( paramsList );
			result.append( "</params>" );
		}

		if( rowIds != null )
		{
			result.append( "<rowIds>" );
			result.append( rowIds );
			result.append( "</rowIds>" );
		}

		result.append( "</root>" );

		return result.toString();
	}

	public static String getResultXML( int executionStatus, String message )
	{
		return getResultXML( executionStatus, message, null, null );
	}

	public static String getResultXML( int executionStatus, String message, String paramsList )
	{
		return getResultXML( executionStatus, message, paramsList, null );
	}

	public static String getResultXML( int executionStatus, String message, String paramsList, String rowIds )
	{
		return getResultXML( executionStatus, message, paramsList, rowIds, true );
	}

	public static String getResultXML( int executionStatus, String message, String paramsList, String rowIds, boolean replaceSpecialChars )
	{
		StringBuffer result = new StringBuffer();

		result.append( "<root>" );

		result.append( "<result>" );
		// The status is written as a decimal number, e.g. 2 gives "<result>2</result>".
		result.append( executionStatus );
		result.append( "</result>" );

		result.append( "<message>" );

		// the message is either escaped or wrapped as CDATA
		if( replaceSpecialChars )
		{
			message = XMLUtil.replaceXmlSpecialChar( message );
		}
		else
		{
			// Without escaping, the message is wrapped in CDATA, e.g. "a<b" becomes
			// "<![CDATA[a<b]]>" inside the message element.
			result.append( "<![CDATA[" );
		}
		result.append( message );

		if( !replaceSpecialChars )
		{
			result.append( "]]>" );
		}

		result.append( "</message>" );

		if( paramsList != null )
		{
			paramsList = XMLUtil.replaceXmlSpecialChar( paramsList );

			result.append( "<params>" );
			result.append( paramsList );
			result.append( "</params>" );
		}

		if( rowIds != null )
		{
			result.append( "<rowIds>" );
			result.append( rowIds );
			result.append( "</rowIds>" );
		}

		result.append( "</root>" );

		return result.toString();
	}
}
