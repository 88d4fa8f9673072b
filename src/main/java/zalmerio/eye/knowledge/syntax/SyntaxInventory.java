/*
 * Indexes syntax handlers by lookup key: exact words, regex patterns, column names and column
 * types each map to a SyntaxInventoryField, and three catch-all fields hold handlers for every
 * word, the whole text and queries. Handlers register through the add methods and are found
 * through the matching getters. Registering under an existing key appends to its field rather than
 * replacing it.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SyntaxInventory {
  protected HashMap exactWordsMap = new HashMap();
  
  protected HashMap patternsMap = new HashMap();
  
  /**
   * Keyed by pattern source string, like patternsMap; holds the optional label given at first
   * registration.
   */
  protected HashMap patternsKeysMap = new HashMap();
  
  protected HashMap columnNamesMap = new HashMap();
  
  protected HashMap columnTypesMap = new HashMap();
  
  /**
   * Distinct registered patterns in first-registration order, kept in step with the keys of
   * patternsMap.
   */
  protected Pattern[] patterns = new Pattern[0];
  
  protected SyntaxInventoryField allWordField = new SyntaxInventoryField();
  
  protected SyntaxInventoryField allTextField = new SyntaxInventoryField();
  
  protected SyntaxInventoryField allQueryField = new SyntaxInventoryField();
  
  /**
   * A missing key creates its field; later calls append, so a handler added twice appears twice.
   */
  public void addExactWord(String key, SyntaxHandler handler) {
    SyntaxInventoryField field = 
      (SyntaxInventoryField)exactWordsMap.get(key);
     if (field == null) {
       field = new SyntaxInventoryField();
       exactWordsMap.put(key, field);
     }
     field.addSyntaxHandler(handler);
  }
  
  /**
   * Returns null for a key with no registrations; the column getters behave the same way.
   */
  public SyntaxInventoryField getExactWordField(String key) {
    return (SyntaxInventoryField)exactWordsMap.get(key);
  }
  
  public SyntaxInventoryField getColumnNameField(String key) {
    return (SyntaxInventoryField)columnNamesMap.get(key);
  }
  
  public SyntaxInventoryField getColumnTypeField(String key) {
    return (SyntaxInventoryField)columnTypesMap.get(key);
  }
  
  public void addPattern(Pattern pattern, SyntaxHandler handler) {
  	addPattern(pattern, null, handler);
  }
  
  /**
   * Identity is the pattern's source string, so two Pattern objects with the same text but
   * different flags share one field, and only the first goes into the array. The label is stored
   * only on that first registration; later labels for the same source are ignored.
   */
  public void addPattern(Pattern pattern, String patternKey, SyntaxHandler handler) {
    SyntaxInventoryField field = 
      (SyntaxInventoryField)patternsMap.get(pattern.pattern());
     if (field == null) {
       field = new SyntaxInventoryField();
       patternsMap.put(pattern.pattern(), field);
      if (patternKey != null && patternKey.length() > 0)
      	patternsKeysMap.put(pattern.pattern(), patternKey);
       addPattern(pattern);
     }
     field.addSyntaxHandler(handler);
  }
  
  /**
   * Grows the array by one through a copy, so arrays obtained earlier from getPatterns keep their
   * old contents.
   */
  protected void addPattern(Pattern pattern) {
    Pattern[] tmpPatterns = new Pattern[patterns.length + 1];
    if (patterns.length > 0)
      System.arraycopy(patterns, 0, tmpPatterns, 0, patterns.length); 
    tmpPatterns[tmpPatterns.length - 1] = pattern;
    patterns = tmpPatterns;
  }
  
  public void addColumnName(String name, SyntaxHandler handler) {
    SyntaxInventoryField field = 
      (SyntaxInventoryField)columnNamesMap.get(name);
     if (field == null) {
       field = new SyntaxInventoryField();
       columnNamesMap.put(name, field);
     }
     field.addSyntaxHandler(handler);
  }
  
  public void addColumnType(String type, SyntaxHandler handler) {
    SyntaxInventoryField field = 
      (SyntaxInventoryField)columnTypesMap.get(type);
     if (field == null) {
       field = new SyntaxInventoryField();
       columnTypesMap.put(type, field);
     }
     field.addSyntaxHandler(handler);
  }
  
  public SyntaxInventoryField getPatternField(String key) {
    return (SyntaxInventoryField)patternsMap.get(key);
  }
  
  public String getPatternKey(String key) {
  	return (String)patternsKeysMap.get(key);
  }

  /**
   * Returns the internal array itself, not a copy.
   */
  public Pattern[] getPatterns() {
    return patterns;
  }
  
  public SyntaxInventoryField getAllWordField() {
    return allWordField;
  }
  
  public void addAllWordField(SyntaxHandler handler) {
    if (allWordField == null) 
      allWordField = new SyntaxInventoryField();
    allWordField.addSyntaxHandler(handler);
  }
  
  public SyntaxInventoryField getAllTextField() {
    return allTextField;
  }
  
  public void addAllTextField(SyntaxHandler handler) {
    if (allTextField == null) 
      allTextField = new SyntaxInventoryField();
    allTextField.addSyntaxHandler(handler);
  }
  
  public SyntaxInventoryField getAllQueryField() {
    return allQueryField;
  }
  
  public void addAllQueryField(SyntaxHandler handler) {
    if (allQueryField == null) 
      allQueryField = new SyntaxInventoryField();
    allQueryField.addSyntaxHandler(handler);
  }
}
