/*
 * Connects a worker to the master over a message channel and sends each request as a blocking
 * round trip. init calls connect on comm, takes an executer from it and only then marks the client
 * connected. sendMessage writes through that executer and waits for the reply. dispose closes comm
 * only when the connection was made. Connect failures are logged, with repeats limited by the
 * "jobs.processor.client.errorsWriteTime" property.
 */
package zalmerio.eye.jobs.workers.com.client.impl;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.jobs.workers.com.client.ZalmeRioJobWorkerClient;

public class ZalmeRioJobMessagingClient extends ZalmeRioJobWorkerClient
{
	protected ZalmeRioClientCommunication comm = null;
	protected ZalmeRioMessageExecuter executer = null;
	
	/**
	 * Time in milliseconds of the last recorded connect failure; -1 until the first failure.
	 */
	protected long lastWroteError = -1;

	@Override
	public void init() 
	{
		super.init();
		
		isConnected = false;
		
		if(comm != null)
		{
			try 
			{
				comm.connect();
				executer = comm.createZalmeRioMessageExecuter();
				isConnected = true;
			} 
			catch (Exception e) 
			{
				// With -1 every failure is logged. Otherwise the first failure only records its
				// time, and later ones log only after the interval has passed, e.g. with the 60000
				// default: fail at 0s records, at 30s is silent, at 61s logs and resets the time.
				long timeFromLastError = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.processor.client.errorsWriteTime", 60*1000);
				if(timeFromLastError == -1)
				{
					log.error("Failed to connect zalmerio client communication", e);
				}
				else if(lastWroteError > 0)
				{
					long now = System.currentTimeMillis();
					if((now - lastWroteError) > timeFromLastError)
					{
						log.error("Failed to connect zalmerio client communication", e);
						lastWroteError = now;
					}
				}
				else
				{
					lastWroteError = System.currentTimeMillis();
				}
			}
		}
	}
	
	@Override
	public void dispose() 
	{
		super.dispose();
		
		if(comm != null && isConnected())
		{
			try 
			{
				comm.close();
			} 
			catch (Exception e) {}
		}
		
		isConnected = false;
	}

	@Override
	public ZalmeRioMessage sendMessage(ZalmeRioMessage message) throws Exception 
	{
		if(comm != null)
		{
			// Needs an executer from a successful init or from setExecuter; comm being set is not
			// enough.
			executer.sendMessage(message);
			
			// A sent message flagged with an error is handed back as the result, and no reply is
			// read.
			if(message.containsError())
			{
				return message;
			}
			
			return executer.receiveMessage();
		}
		
		// Null means no comm was configured.
		return null;
	}
	
	public ZalmeRioClientCommunication getComm() {
		return comm;
	}

	public void setComm(ZalmeRioClientCommunication comm) {
		this.comm = comm;
	}

	public ZalmeRioMessageExecuter getExecuter() {
		return executer;
	}

	public void setExecuter(ZalmeRioMessageExecuter executer) {
		this.executer = executer;
	}	
}
