package zalmerio.eye.shredder.impl.optimize;

import java.util.StringTokenizer;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineManager;

public class StringTokenizerFactory
{

    /**
     * The whitespace delimiters and configured index special chars, with spaces stripped out; this
     * also removes any space among the special chars.
     */
    protected static String DELIMS_FOR_ADDING_TO_TREE = ("\t \n \r \f " + SearchEngineManager.getInstance().getConfiguration().getIndexSpecialChars()).replace(" ", "");
    /**
     * Searching also splits on '*' and space, so a wildcard query breaks into the literal pieces
     * around it.
     */
    protected static String DELIMS_FOR_SEARCHING = DELIMS_FOR_ADDING_TO_TREE + "* ";

    /**
     * 
     * Uses the configured search chars as delimiters, or the default ones when none are configured.
     * 
     * @param field
     */
    public static StringTokenizer createTreeSearchTokenizer(String field)
    {
        // The sentinel default marks the property as unset; any other value, even an empty string,
        // replaces the delimiters entirely.
        String customStringTokenizerChars = Configuration.getInstance().getPropertiesManager().getProperty("shredder.prefixTree.tokenizer.searchChars", "XPLG_DEFAULT_SEARCH_TOKENIZER_CHARS");
        
        if ("XPLG_DEFAULT_SEARCH_TOKENIZER_CHARS".equals(customStringTokenizerChars))
        {
            return new StringTokenizer(field, DELIMS_FOR_SEARCHING);
        }
        else
        {
            return new StringTokenizer(field, customStringTokenizerChars);
        }
    }
    
    /**
     * 
     * Uses the configured tree add chars as delimiters, or the default ones when none are configured.
     * 
     * @param field
     */
    public static StringTokenizer createTreeAddTokenizer(String field)
    {
        // As with search, the sentinel selects the built-in delimiters and a configured value is
        // used as given.
        String customStringTokenizerChars = Configuration.getInstance().getPropertiesManager().getProperty("shredder.prefixTree.tokenizer.treeAddChars", "XPLG_DEFAULT_TREE_ADD_TOKENIZER_CHARS");
        
        if ("XPLG_DEFAULT_TREE_ADD_TOKENIZER_CHARS".equals(customStringTokenizerChars))
        {
            return new StringTokenizer(field, DELIMS_FOR_ADDING_TO_TREE);
        }
        else
        {
            return new StringTokenizer(field, customStringTokenizerChars);
        }
    }
}
