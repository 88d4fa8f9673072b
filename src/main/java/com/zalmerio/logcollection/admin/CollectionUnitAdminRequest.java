/*
 * Carries the inputs and the outcome of one administrative action on a collection unit: an integer
 * action code, two flags about collected data, the acting user's context, the servlet request and
 * a status object. It only holds values. Whatever handles the request reads and sets them through
 * the accessors.
 */
package com.zalmerio.logcollection.admin;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.site.UserContext;

public class CollectionUnitAdminRequest
{

	public CollectionUnitAdminRequest()
	{
	}
	
	/**
	 * Sets only the action code. Both flags stay false and the status is the fresh object made by
	 * its field initializer.
	 */
	public CollectionUnitAdminRequest(int action)
	{
		this.action = action;
	}
	
	protected int action;
	
	protected boolean removeCollectedData = false;
	
	protected boolean moveCollectedData = false;
	
	protected UserContext userContext;
	
	/**
	 * Starts as a new status object rather than null, so getStatus returns a usable object unless
	 * setStatus replaces it.
	 */
	protected CollectionUnitAdminStatus status = new CollectionUnitAdminStatus();
	
	protected HttpServletRequest httpRequest;

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public boolean isRemoveCollectedData()
	{
		return removeCollectedData;
	}

	public void setRemoveCollectedData(boolean removeCollectedData)
	{
		this.removeCollectedData = removeCollectedData;
	}

	public boolean isMoveCollectedData()
	{
		return moveCollectedData;
	}

	public void setMoveCollectedData(boolean moveCollectedData)
	{
		this.moveCollectedData = moveCollectedData;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public CollectionUnitAdminStatus getStatus()
	{
		return status;
	}

	public void setStatus(CollectionUnitAdminStatus status)
	{
		this.status = status;
	}

	public HttpServletRequest getHttpRequest()
	{
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest)
	{
		this.httpRequest = httpRequest;
	}
	
}
