/*
 * Requests log data under "sdk.logdata" for the log and session held by the base class, optionally
 * with a direction and a step size. The reply's data is kept as a LogClientResultSet. The
 * two-argument constructor leaves op null and leapsize 0, so neither property is sent.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

import com.zalmerio.sdk.client.log.LogClientResultSet;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKLogDataProducerHandler extends SDKLogMessageProducerHandler {


	
	protected String op;
	/**
	 * Zero or a negative value means no leapsize property is added to the request.
	 */
	protected int leapsize=0;
	protected LogClientResultSet result;
	public SDKLogDataProducerHandler(String logId, String logSesId) {
		super(logId, logSesId);
	}
	public SDKLogDataProducerHandler(String logId, String logSesId,String op,int leapsize) {
		super(logId, logSesId);
		setOp(op);
		setLeapsize(leapsize);
	}
	
	

	
	public int getLeapsize() {
		return leapsize;
	}
	public void setLeapsize(int leapsize) {
		this.leapsize = leapsize;
	}
	public String getOp() {
		return op;
	}
	public void setOp(String op) {
		this.op = op;
	}
	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg=new ZalmeRioMessage();
		msg.setHandlerKey("sdk.logdata");
		updateMessage(msg);
		if(op!=null)
			msg.setProperty("opdirect", op);
		if(leapsize>0)
			msg.setProperty("leapsize", String.valueOf(leapsize));
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		// Non-result data throws ClassCastException and null data leaves result null. No error is
		// read from the reply here.
		result=(LogClientResultSet)response.getData();
		
	}
	public LogClientResultSet getResult() {
		return result;
	}

	
	
}
