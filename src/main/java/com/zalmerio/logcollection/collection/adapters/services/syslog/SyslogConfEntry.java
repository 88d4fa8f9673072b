/*
 * One line of a syslog configuration file, typed as empty line, comment or rule. A rule carries a
 * selector and an action, and a flag marks the entries that getZalmerioEntries selects. getKey
 * builds the identity that SyslogConfData uses to store and order entries.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

public class SyslogConfEntry
{
  public static final int NA = 0;
  public static final int EMPTY_LINE = 1;
  public static final int COMMENT = 2;
  public static final int RULE = 3;

  protected int entryType; //1 - empty line, 2 - comment line, 3 - rule
  protected String comment; //also could be original value of comment or empty line
  protected String selector;
  protected String action;
  protected boolean isZalmerioEntry = false;
  protected Object data;


  public SyslogConfEntry()
  {
  }

  public SyslogConfEntry(int type)
  {
    this.entryType = type;
  }

  public String getKey()
  {
    return (getComment() != null ? getComment():"-")
        + "::"
        + (getSelector() != null ? getSelector():"-")
        + "*::*"
        + (getAction() != null ? getAction():"-");
  }

  /**
   * Answers true for every action type.
   */
  public boolean isFromActionType(String actionType)
  {
    return (true);
  }

  public int getEntryType()
  {
    return entryType;
  }

  public void setEntryType(int type)
  {
    this.entryType = type;
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  public String getSelector()
  {
    return selector;
  }

  public void setSelector(String selector)
  {
    this.selector = selector;
  }

  public String getAction()
  {
    return action;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  /**
   * Skips null or empty parts and separates the rest with commas.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (comment != null && comment.length() > 0)
      sb.append("comment: " + comment);
    if (selector != null && selector.length() > 0)
    {
      if (sb.length() > 0)
        sb.append(",");
      sb.append("selector: " + selector);
    }
    if (action != null && action.length() > 0)
    {
      if (sb.length() > 0)
        sb.append(",");
      sb.append("action: " + action);
    }

    return (sb.toString());
  }

  /**
   * An empty line gives "", a comment gives its text, and rules or NA give null.
   */
  public String getStringValue()
  {
    if (entryType == EMPTY_LINE)
      return "";
    else if (entryType == COMMENT)
      return getComment();

    return null;
  }

  public boolean isEmptyLine()
  {
    return getEntryType() == EMPTY_LINE;
  }

  public boolean isComment()
  {
    return getEntryType() == COMMENT;
  }

  public boolean isRule()
  {
    return getEntryType() == RULE;
  }

  public boolean isZalmerioEntry()
  {
    return isZalmerioEntry;
  }

  public void setZalmerioEntry(boolean isZalmerioEntry)
  {
    this.isZalmerioEntry = isZalmerioEntry;
  }

  public Object getData()
  {
    return data;
  }

  public void setData(Object data)
  {
    this.data = data;
  }

}
