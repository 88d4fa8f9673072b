package zalmerio.eye.admin.patterns;

import java.util.LinkedList;
import java.util.List;

/**
 * Tracks the last suggested field list against the fields the user has entered so far, so the next
 * field is suggested only while the user keeps following the suggestion.
 */
public class PatternSuggestionHandler
{
	protected List lastSuggestedPattern = new LinkedList();
	
	protected List currUserPattern = new LinkedList();
	
	protected int currFieldPos = -1;

	/**
	 * Returns null when there is nothing to suggest, when no position is set (negative), when the
	 * user's earlier fields differ from the suggestion, or when the position has reached the last
	 * suggested field.
	 */
	public FieldBuilder getNextSuggestedField()
	{		
		if(lastSuggestedPattern == null || lastSuggestedPattern.isEmpty() || currFieldPos < 0)
		{
			return null;
		}
		
		if(currUserPattern == null || currUserPattern.isEmpty())
		{
			// get first item from suggest pattern
			return (FieldBuilder)lastSuggestedPattern.get(0);
		}
		else if(isUserPatternChanged())
		{
			// user changed the suggested pattern - no suggestion from the last pattern
			return null;
		}
		else if(lastSuggestedPattern.size() - 1 > currFieldPos)
		{
			// next field of the last suggested pattern
			return (FieldBuilder)lastSuggestedPattern.get(currFieldPos);
		}
		else
		{
			// return null - do not give new suggestion
			return null;
		}
	}	
	
	/**
	 * Compares only indexes 0 to currFieldPos - 2, capped by the suggestion size; with
	 * currFieldPos 3, indexes 0 and 1 are compared.
	 */
	protected boolean isUserPatternChanged()
	{
		// check if it is first pattern suggestion
		if(currFieldPos < 0 || lastSuggestedPattern == null || currUserPattern == null)
		{
			return false;
		}
		
        boolean isFieldsEquals = true;
        
        // check all previous cell in user manual patterns are same as the suggested pettern
        int prevPos = currFieldPos - 1;
        for (int indx=0; indx < prevPos && indx < lastSuggestedPattern.size(); indx++)
        {
            FieldBuilder suggField = lastSuggestedPattern.size() > indx? (FieldBuilder)lastSuggestedPattern.get(indx): null;
            FieldBuilder userField = currUserPattern.size() > indx? (FieldBuilder)currUserPattern.get(indx): null;
            // A user list shorter than the compared range counts as a change, as does a null entry
            // on either side.
            if (suggField != null && userField != null)
            {
            	isFieldsEquals = userField.isSameField(suggField);
            	if (!isFieldsEquals)
            	{            		
                    return true;
                }
            }
            else
            {
                return true;
            }
        }

        return false;
	}
	
	/**
	 * Only replaces an existing entry or appends at the end; any index below 0 or beyond the
	 * current size is ignored with no error.
	 */
	public void updateUserCurrSuggestion(FieldBuilder fieldBuilder, int index)
	{
		if (index < 0 || index > currUserPattern.size())
	    {
	        return;
	    }
	    
		if(index == currUserPattern.size())
		{
			currUserPattern.add(fieldBuilder);
		}
		else
		{
			currUserPattern.set(index, fieldBuilder);
		}
	}
	
	/**
	 * @return the currFieldPos
	 */
	public int getCurrFieldPos() {
		return currFieldPos;
	}

	/**
	 * @param currFieldPos the currFieldPos to set
	 */
	public void setCurrFieldPos(int currFieldPos) {
		this.currFieldPos = currFieldPos;
	}

	/**
	 * @return the currUserPattern
	 */
	public List getCurrUserPattern() {
		return currUserPattern;
	}

	/**
	 * @param currUserPattern the currUserPattern to set
	 */
	public void setCurrUserPattern(List currUserPattern) {
		this.currUserPattern = currUserPattern;
	}

	/**
	 * @return the lastSuggestedPattern
	 */
	public List getLastSuggestedPattern() {
		return lastSuggestedPattern;
	}

	/**
	 * @param lastSuggestedPattern the lastSuggestedPattern to set
	 */
	public void setLastSuggestedPattern(List lastSuggestedPattern) {
		this.lastSuggestedPattern = lastSuggestedPattern;
	}	
	
	
}
