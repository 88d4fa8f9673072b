/*
 * A system message that also carries an optional regular expression for pages to exclude, kept
 * both as its source text and as a compiled Pattern. The setter keeps the two in step, and clone
 * re-applies the text so the copy compiles its own pattern.
 */
package zalmerio.eye.system;

import java.util.regex.Pattern;

public class MessageTip extends SystemMessage {

    static final long serialVersionUID = -537569678979301159L;
    
    protected String excludePagePatternStr=null;
    protected Pattern excludePagePattern=null;
    
    public MessageTip()
    {
        
    }

    /**
     * Returns the excludePagePattern.
     * @return Pattern
     */
    public Pattern getExcludePagePattern()
    {
        return excludePagePattern;
    } 

    /**
     * Returns the excludePagePatternStr.
     * @return String
     */
    public String getExcludePagePatternStr()
    {
        return excludePagePatternStr;
    }

    /**
     * Sets the excludePagePatternStr.
     * @param excludePagePatternStr The excludePagePatternStr to set
     */
    public void setExcludePagePatternStr(String excludePagePatternStr)
    {
        // Setting null also clears the compiled pattern. A non-null string is compiled at once, so
        // getExcludePagePattern needs no further step.
        this.excludePagePatternStr = excludePagePatternStr;
        if(excludePagePatternStr!=null)
        {
            
            try
            {
                excludePagePattern=Pattern.compile(excludePagePatternStr);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            this.excludePagePattern=null;
        }
    }

    /**
     * @see zalmerio.eye.system.SystemMessage#clone()
     */
    protected Object clone()
    {
        try
        {
            MessageTip tip=(MessageTip)super.clone();
            if(tip==null)
            {
                return null;
            }
            tip.setExcludePagePatternStr(this.excludePagePatternStr);
         
            return tip;
        }
        catch(Exception e)
        {
            return new InternalError();
        }
    }

    
}
