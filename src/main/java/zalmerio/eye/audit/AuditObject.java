/*
 * Plain holder for audit selection criteria: a FilterCollection, three flags for login, view and
 * change entries, a user name and a message. Nothing here reads or applies these values; callers
 * set and read them through the accessors.
 */
package zalmerio.eye.audit;

import zalmerio.eye.data.filters.FilterCollection;

public class AuditObject
{
	FilterCollection fc = null;
	
	/**
	 * All three categories start selected, and the text fields start as empty strings rather than
	 * null.
	 */
	boolean loginSelected = true;
	boolean viewSelected = true;
	boolean changeSelected = true;	
	String userName = "";
	String message = "";
	
	
	public boolean isChangeSelected()
	{
		return changeSelected;
	}
	public void setChangeSelected(boolean changeSelected)
	{
		this.changeSelected = changeSelected;
	}
	public FilterCollection getFc()
	{
		return fc;
	}
	public void setFc(FilterCollection fc)
	{
		this.fc = fc;
	}
	public boolean isLoginSelected()
	{
		return loginSelected;
	}
	public void setLoginSelected(boolean loginSelected)
	{
		this.loginSelected = loginSelected;
	}
	public String getMessage()
	{
		return message;
	}
	public void setMessage(String message)
	{
		this.message = message;
	}
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public boolean isViewSelected()
	{
		return viewSelected;
	}
	public void setViewSelected(boolean viewSelected)
	{
		this.viewSelected = viewSelected;
	}

}
