/*
 * Describes a text filter on log entries: a search string, an operation name, and flags for case
 * sensitivity and regular-expression matching. Every constructor sets the operation to contain.
 * The no-argument one also sets an empty search string, while the others store the string given.
 * Both flags stay false unless the three-argument constructor sets them.
 */
package com.zalmerio.sdk.client.log.filter;

public class StringFilterClient extends FilterClient {
   
   /**
    * Named operations kept in op; setOperationType stores any string without checking it against
    * these four.
    */
   public static final String CONTAIN_OP     = "contain";
   public static final String NOT_CONTAIN_OP = "not contain";
   public static final String EQUALS_OP      = "equals";
   public static final String NOT_EQUALS_OP  = "not equals";
   
   static final long serialVersionUID = -7798351747120507931L;
   protected String searchString;
   protected String op;
   protected boolean caseSensative = false;
   protected boolean regExp = false;
   
   public boolean isRegExp() {
      return regExp;
   }
   public void setRegExp(boolean isRegExp) {
      this.regExp = isRegExp;
   }
   public boolean isCaseSensative() {
      return caseSensative;
   }
   public void setCaseSensative(boolean isCaseSensative) {
      this.caseSensative = isCaseSensative;
   }
   public StringFilterClient() {
      op = CONTAIN_OP;
      searchString = "";
   }
   /**
    * The search string is stored without a null check, so null can end up in searchString.
    */
   public StringFilterClient(String searchString) {
      op = CONTAIN_OP;
      this.setSearchString(searchString);
   }
   public StringFilterClient(String searchString, boolean caseSensative, boolean regExp) {
      this.op = CONTAIN_OP;
      this.setSearchString(searchString);
      this.setCaseSensative( caseSensative);
      this.setRegExp(regExp);
   }
   
   public void setSearchString (String searchString) { this.searchString = searchString; }
   
   public String getSearchString() { return searchString; }
   
   /**
    * Sets the type of operation for this filter. Default is CONTAIN.
    */
   public void setOperationType(String type){ op = type; }
   
   public String getOperationType(){ return op; }
}
