/*
 * Defines what a tracker-specific client must provide: setup and teardown, login and logout,
 * fetching the UI elements for an action, and running that action, each reporting through an
 * IssueTrackingClientActionResult. The protected helpers give subclasses one way to build text and
 * text-area input elements, to index a list of elements by key, and to mark options as selected
 * from a comma-separated string.
 */
package zalmerio.eye.issuetracking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.issuetracking.ui.IssueTrackingUIElement;
import zalmerio.eye.issuetracking.ui.IssueTrackingUIElementOption;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionRequest;
import zalmerio.eye.issuetracking.util.IssueTrackingClientActionResult;

/**
 * @method init() - the initial handshake with the service.
 * @method isConnected() - returns true if the client is connected to the service
 */
public abstract class IssueTrackingClient
{
	//	 Logger
	protected Logger log = Logger.getLogger( this.getClass() );
	
	public static final String ACTION_TYPE_CREATE_ISSUE = "createIssue";
	public static final String ACTION_TYPE_UPDATE_ISSUE = "updateIssue";
	public static final String ACTION_TYPE_REFRESH_VIEW = "refreshView";

	
	public abstract IssueTrackingClientActionResult init();
	
	public abstract void dispose();

	/**
	 * @method login - will try to login with parameters based on login type.
	 * @return
	 */
	public abstract IssueTrackingClientActionResult login();
	
	/**
	 * 
	 * @param login
	 * @param password
	 * @return
	 */
	public abstract IssueTrackingClientActionResult login( String login, String password );
	
	public abstract IssueTrackingClientActionResult logout();
	
	/**
	 * 
	 * @param login
	 * @param password
	 * @return
	 */
	public abstract IssueTrackingClientActionResult logout( String login, String password );
	
	public abstract List getCurrentActionElements();
	
	public abstract IssueTrackingClientActionResult getActionElements( IssueTrackingClientActionRequest argActionRequest );
	
	
	public abstract IssueTrackingClientActionResult doAction( IssueTrackingClientActionRequest argActionRequest );
	
	public abstract boolean isConnected();

	/**
	 * @method getTextElement
	 * @param key
	 * @param name
	 * @param value
	 * @param isRequired
	 * @param refreshOnUpdate
	 * @return
	 */
	protected IssueTrackingUIElement getTextElement( 
		String key, String name, String value, boolean isRequired, boolean refreshOnUpdate )
	{
	    // Builds a single-line input of type "text". getTextAreaElement below differs only in the
	    // type string "textArea", so both must be changed together if fields are added.
	    IssueTrackingUIElement textElement = new IssueTrackingUIElement();
	    textElement.setType( "text" );
	    textElement.setKey( key );
	    textElement.setName( name );
	    textElement.setValue( value );
        textElement.setRequired( isRequired );
        textElement.setDoRefreshOnUpdate( refreshOnUpdate );
        
	    return textElement;
	}

   /**
     * @method getTextAreaElement
     * @param key
     * @param name
     * @param value
     * @param isRequired
     * @param refreshOnUpdate
     * @return
     */
    protected IssueTrackingUIElement getTextAreaElement( 
        String key, String name, String value, boolean isRequired, boolean refreshOnUpdate )
    {
        IssueTrackingUIElement textElement = new IssueTrackingUIElement();
        textElement.setType( "textArea" );
        textElement.setKey( key );
        textElement.setName( name );
        textElement.setValue( value );
        textElement.setRequired( isRequired );
        textElement.setDoRefreshOnUpdate( refreshOnUpdate );
        
        return textElement;
    }
	
	/**
	 * 
	 * @param actionElements
	 */
	protected HashMap getActionElementsListAsMap( List actionElements )
	{
	    // Indexes the elements by getKey(). An element whose key repeats an earlier one replaces
	    // it, so for keys "a", "b", "a" the map holds the last "a". A null list gives an empty
	    // map, not null, and every entry must be an IssueTrackingUIElement or the cast fails.
	    HashMap actionElementsMap = new HashMap();
	    
	    if ( actionElements != null )
	    {
	        IssueTrackingUIElement element = null;
	        
	        for ( int i=0; i < actionElements.size(); i++ )
	        {
	            element = ( IssueTrackingUIElement ) actionElements.get( i );
	            actionElementsMap.put( element.getKey(), element );
	        }
	    }
	    
	    return actionElementsMap;
	}
	
	/**
	 * 
	 * @param uiElement
	 * @param value
	 */
	protected void updateSelectedOption( IssueTrackingUIElement uiElement, String value )
	{
		// Null or empty input leaves every option as it was.
		if ( uiElement == null || value == null || value.length() == 0 ){
			return;
		}
				
		// Splitting on "," with no trimming means "2,5" selects options "2" and "5", but "2, 5"
		// looks for " 5" and misses it.
		String[] values = value.split( "," );
		
		Set valuesSet = new HashSet();
		
		for ( int i=0; i < values.length; i++ )
		{
			valuesSet.add( values[i] );
		}
		
		List options = uiElement.getIssueTrackingUIElementOptions();
		IssueTrackingUIElementOption option = null;
		
		// Only sets matching options to selected. Options already selected but absent from the
		// value stay selected, so a caller wanting an exact selection must clear them first.
		for ( int i=0; i < options.size(); i++ )
		{
			option = ( IssueTrackingUIElementOption ) options.get( i );
			if ( valuesSet.contains( option.getId() ) )
			{
				option.setSelected( true );
			}
		}
	}
}
