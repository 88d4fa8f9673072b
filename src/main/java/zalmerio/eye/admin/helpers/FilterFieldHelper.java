/*
 * Turns wildcard filters into regular expressions and checks whether a pattern compiles.
 */
package zalmerio.eye.admin.helpers;

import java.util.regex.Pattern;

public class FilterFieldHelper
{
    /**
     * Each ?, * and + becomes the class [.\S] with the same quantifier, so a*b becomes a[.\S]*b
     * and wildcards match non-whitespace characters only, never spaces.
     */
    public static String updatePattern(String pattern)
    {
        pattern = pattern.replaceAll("\\?", "[.\\\\S]?");
        pattern = pattern.replaceAll("\\*", "[.\\\\S]*");
        pattern = pattern.replaceAll("\\+", "[.\\\\S]+");
        
        return pattern;
    }
    
    public static boolean checkPattern(String pattern)
    {
        if (pattern == null)
        {
            return false;
        }
        
        try
        {
            Pattern.compile(pattern);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }            
    }
    
    /**
     * With update set, the converted form is checked; the caller's string is left unchanged.
     */
    public static boolean checkPattern(String pattern, boolean update)
    {
        if (pattern == null)
        {
            return false;
        }
        
        if (update)
        {
            pattern = updatePattern(pattern);
        }
        
        try
        {
            Pattern.compile(pattern);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }            
    }
}
