package zalmerio.eye.search.ui.model;

import java.io.Serializable;

import zalmerio.eye.search.ui.model.result.TransactionEventLink;
import zalmerio.middleware.bl.search.pojo.eventtable.TransactionDisplay;

/**
 * Wrapper for transaction events.
 */
public class UISearchDataModelTransactionEventWrapper extends UISearchDataModelEventWrapper implements Serializable
{
	/**
	 * Changing this value makes transaction wrappers serialized earlier fail to deserialize, so
	 * keep it stable.
	 */
	private static final long serialVersionUID = -896464813596838238L;
	/**
	 * All string fields start null; none has an empty default, so views must handle null for any
	 * value never set.
	 */
	protected String transactionDisplayHtml;
	protected String transactionDateStr;
	protected String durationStr;
	protected String durationAverageStr;
	/**
	 * The delta text and its color are set separately, and nothing here keeps them consistent with
	 * each other or with the average.
	 */
	protected String durationAverageDeltaStr;
	protected String durationAverageDeltaColor;
	protected String transactionNodeName;
	/**
	 * Each link has its own pair of mouse action strings, and the view and hide sets are stored
	 * independently.
	 */
	protected String viewEventsLink;
	protected String viewEventsMouseActionsString;
	protected String viewEventsMouseActionsStringMessage;
	protected String hideEventsLink;
	protected String hideEventsMouseActionsString;
	protected String hideEventsMouseActionsStringMessage;
	protected String transactionImagePath;
	/**
	 * Since this class is Serializable, any non-null link or display object is written with it, so
	 * those types must be serializable or writing fails.
	 */
	protected TransactionEventLink transactionEventLink;
	/**
	 * This holds the object passed to the setter by reference; no copy is made.
	 */
	protected TransactionDisplay transactionDisplay;

	/**
	 * Returns the transactionDisplayHtml.
	 * 
	 * @return the transactionDisplayHtml.
	 */
	public String getTransactionDisplayHtml()
	{
		return transactionDisplayHtml;
	}

	/**
	 * Sets the transactionDisplayHtml.
	 * 
	 * @param transactionDisplayHtml
	 *            The transactionDisplayHtml to set.
	 */
	public void setTransactionDisplayHtml(String transactionDisplayHtml)
	{
		this.transactionDisplayHtml = transactionDisplayHtml;
	}

	/**
	 * Returns the transactionDateStr.
	 * 
	 * @return the transactionDateStr.
	 */
	public String getTransactionDateStr()
	{
		return transactionDateStr;
	}

	/**
	 * Sets the transactionDateStr.
	 * 
	 * @param transactionDateStr
	 *            The transactionDateStr to set.
	 */
	public void setTransactionDateStr(String transactionDateStr)
	{
		this.transactionDateStr = transactionDateStr;
	}

	/**
	 * Returns the durationStr.
	 * 
	 * @return the durationStr.
	 */
	public String getDurationStr()
	{
		return durationStr;
	}

	/**
	 * Sets the durationStr.
	 * 
	 * @param durationStr
	 *            The durationStr to set.
	 */
	public void setDurationStr(String durationStr)
	{
		this.durationStr = durationStr;
	}

	/**
	 * Returns the durationAverageStr.
	 * 
	 * @return the durationAverageStr.
	 */
	public String getDurationAverageStr()
	{
		return durationAverageStr;
	}

	/**
	 * Sets the durationAverageStr.
	 * 
	 * @param durationAverageStr
	 *            The durationAverageStr to set.
	 */
	public void setDurationAverageStr(String durationAverageStr)
	{
		this.durationAverageStr = durationAverageStr;
	}

	/**
	 * Returns the durationAverageDeltaStr.
	 * 
	 * @return the durationAverageDeltaStr.
	 */
	public String getDurationAverageDeltaStr()
	{
		return durationAverageDeltaStr;
	}

	/**
	 * Sets the durationAverageDeltaStr.
	 * 
	 * @param durationAverageDeltaStr
	 *            The durationAverageDeltaStr to set.
	 */
	public void setDurationAverageDeltaStr(String durationAverageDeltaStr)
	{
		this.durationAverageDeltaStr = durationAverageDeltaStr;
	}

	/**
	 * Returns the durationAverageDeltaColor.
	 * 
	 * @return the durationAverageDeltaColor.
	 */
	public String getDurationAverageDeltaColor()
	{
		return durationAverageDeltaColor;
	}

	/**
	 * Sets the durationAverageDeltaColor.
	 * 
	 * @param durationAverageDeltaColor
	 *            The durationAverageDeltaColor to set.
	 */
	public void setDurationAverageDeltaColor(String durationAverageDeltaColor)
	{
		this.durationAverageDeltaColor = durationAverageDeltaColor;
	}

	/**
	 * Returns the transactionNodeName.
	 * 
	 * @return the transactionNodeName.
	 */
	public String getTransactionNodeName()
	{
		return transactionNodeName;
	}

	/**
	 * Sets the transactionNodeName.
	 * 
	 * @param transactionNodeName
	 *            The transactionNodeName to set.
	 */
	public void setTransactionNodeName(String transactionNodeName)
	{
		this.transactionNodeName = transactionNodeName;
	}

	/**
	 * Returns the viewEventsLink.
	 * 
	 * @return the viewEventsLink.
	 */
	public String getViewEventsLink()
	{
		return viewEventsLink;
	}

	/**
	 * Sets the viewEventsLink.
	 * 
	 * @param viewEventsLink
	 *            The viewEventsLink to set.
	 */
	public void setViewEventsLink(String viewEventsLink)
	{
		this.viewEventsLink = viewEventsLink;
	}

	/**
	 * Returns the viewEventsMouseActionsString.
	 * 
	 * @return the viewEventsMouseActionsString.
	 */
	public String getViewEventsMouseActionsString()
	{
		return viewEventsMouseActionsString;
	}

	/**
	 * Sets the viewEventsMouseActionsString.
	 * 
	 * @param viewEventsMouseActionsString
	 *            The viewEventsMouseActionsString to set.
	 */
	public void setViewEventsMouseActionsString(String viewEventsMouseActionsString)
	{
		this.viewEventsMouseActionsString = viewEventsMouseActionsString;
	}

	/**
	 * Returns the viewEventsMouseActionsStringMessage.
	 * 
	 * @return the viewEventsMouseActionsStringMessage.
	 */
	public String getViewEventsMouseActionsStringMessage()
	{
		return viewEventsMouseActionsStringMessage;
	}

	/**
	 * Sets the viewEventsMouseActionsStringMessage.
	 * 
	 * @param viewEventsMouseActionsStringMessage
	 *            The viewEventsMouseActionsStringMessage to set.
	 */
	public void setViewEventsMouseActionsStringMessage(String viewEventsMouseActionsStringMessage)
	{
		this.viewEventsMouseActionsStringMessage = viewEventsMouseActionsStringMessage;
	}

	/**
	 * Returns the hideEventsLink.
	 * 
	 * @return the hideEventsLink.
	 */
	public String getHideEventsLink()
	{
		return hideEventsLink;
	}

	/**
	 * Sets the hideEventsLink.
	 * 
	 * @param hideEventsLink
	 *            The hideEventsLink to set.
	 */
	public void setHideEventsLink(String hideEventsLink)
	{
		this.hideEventsLink = hideEventsLink;
	}

	/**
	 * Returns the hideEventsMouseActionsString.
	 * 
	 * @return the hideEventsMouseActionsString.
	 */
	public String getHideEventsMouseActionsString()
	{
		return hideEventsMouseActionsString;
	}

	/**
	 * Sets the hideEventsMouseActionsString.
	 * 
	 * @param hideEventsMouseActionsString
	 *            The hideEventsMouseActionsString to set.
	 */
	public void setHideEventsMouseActionsString(String hideEventsMouseActionsString)
	{
		this.hideEventsMouseActionsString = hideEventsMouseActionsString;
	}

	/**
	 * Returns the hideEventsMouseActionsStringMessage.
	 * 
	 * @return the hideEventsMouseActionsStringMessage.
	 */
	public String getHideEventsMouseActionsStringMessage()
	{
		return hideEventsMouseActionsStringMessage;
	}

	/**
	 * Sets the hideEventsMouseActionsStringMessage.
	 * 
	 * @param hideEventsMouseActionsStringMessage
	 *            The hideEventsMouseActionsStringMessage to set.
	 */
	public void setHideEventsMouseActionsStringMessage(String hideEventsMouseActionsStringMessage)
	{
		this.hideEventsMouseActionsStringMessage = hideEventsMouseActionsStringMessage;
	}

	/**
	 * Returns the transactionImagePath.
	 * 
	 * @return the transactionImagePath.
	 */
	public String getTransactionImagePath()
	{
		return transactionImagePath;
	}

	/**
	 * Sets the transactionImagePath.
	 * 
	 * @param transactionImagePath
	 *            The transactionImagePath to set.
	 */
	public void setTransactionImagePath(String transactionImagePath)
	{
		this.transactionImagePath = transactionImagePath;
	}

	/**
	 * Returns the transactionEventLink.
	 * 
	 * @return the transactionEventLink.
	 */
	public TransactionEventLink getTransactionEventLink()
	{
		// This returns the stored reference, so changes made by the caller affect this wrapper.
		return transactionEventLink;
	}

	/**
	 * Sets the transactionEventLink.
	 * 
	 * @param transactionEventLink
	 *            The transactionEventLink to set.
	 */
	public void setTransactionEventLink(TransactionEventLink transactionEventLink)
	{
		this.transactionEventLink = transactionEventLink;
	}

	/**
	 * Returns the transactionDisplay.
	 * 
	 * @return the transactionDisplay.
	 */
	public TransactionDisplay getTransactionDisplay()
	{
		// This returns the stored reference, not a copy.
		return transactionDisplay;
	}

	/**
	 * Sets the transactionDisplay.
	 * 
	 * @param transactionDisplay
	 *            The transactionDisplay to set.
	 */
	public void setTransactionDisplay(TransactionDisplay transactionDisplay)
	{
		// This stores the reference, and null is accepted.
		this.transactionDisplay = transactionDisplay;
	}
}
