/*
 * Owns the communication object that the other messaging clients share. init builds it from the
 * properties, connect and close open and shut it, and the management client is created lazily
 * around it. init or setComm must run before getClientManagement, because the management client
 * keeps whatever comm held when it was created.
 */
package com.zalmerio.sdk.client.messaging;

import com.zalmerio.sdk.client.ZalmerioClient;
import com.zalmerio.sdk.client.ZalmerioManagementClient;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;

public class ZalmerioMessageClient extends ZalmerioClient {

	protected ZalmeRioClientCommunication comm;
	protected ZalmerioMessageManagementClient mgm;
	
	public ZalmerioMessageClient() {
	}

	@Override
	public void close() {
		super.close();
		if(comm!=null)
		{
			comm.close();
		}
		if(mgm!=null)
		{
			mgm.dispose();
		}
		
	}

	@Override
	public void connect() throws Exception {
		super.connect();
		if(comm!=null)
		{
			comm.connect();
		}		
	}

	/**
	 * Synchronized so concurrent callers receive one instance; later calls return it even if
	 * setComm has since replaced the communication object.
	 */
	@Override
	public synchronized ZalmerioManagementClient getClientManagement() {
		if(mgm==null)
		{
			mgm=new ZalmerioMessageManagementClient(comm);
		}
		return mgm;
	}

	@Override
	public void init() throws Exception {
		super.init();
		if(prop==null)
		{
			throw new Exception("No property is found");
		}
		String type=prop.getProperty("commType","http");
		// The factory receives its own copy of the properties table; commType defaults to http
		// when absent.
		Properties p=(Properties)prop.clone();		
		comm=ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication(type, p);
		if(comm==null)
		{
			throw new Exception("Failed to init communication "+type);
		}
	}


	public ZalmeRioClientCommunication getComm() {
		return comm;
	}

	public void setComm(ZalmeRioClientCommunication comm) {
		this.comm = comm;
	}
	
}
