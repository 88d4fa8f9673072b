/*
 * Carries one hit from the language handler's key matching. It holds the matched key text and the
 * repository id and key, taken from the key unit, unit or collection in that order. Where regex
 * matches supply them, it also holds a name and a message.
 */
package zalmerio.eye.knowledge.syntax.language;

public class SyntaxLanguageResult
{
    protected String key;
    protected String repId;
    protected String repKey;
    /**
     * Set only for pattern-key matches; when non-null it replaces the knowledge result's name.
     */
    protected String dynamicName;
    protected String message;
    
    public SyntaxLanguageResult()
    {
    }
    /**
     * The refKey argument is stored as repKey.
     */
    public SyntaxLanguageResult(String key,String repId,String refKey)
    {
        this.key=key;
        this.repId=repId;
        this.repKey=refKey;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key=key;
    }

    public String getRepId()
    {
        return repId;
    }

    public void setRepId(String refId)
    {
        this.repId=refId;
    }

    public String getRepKey()
    {
        return repKey;
    }

    public void setRepKey(String refKey)
    {
        this.repKey=refKey;
    }

    public String getDynamicName()
    {
        return dynamicName;
    }

    public void setDynamicName(String dynamicName)
    {
        this.dynamicName=dynamicName;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message=message;
    }
}
