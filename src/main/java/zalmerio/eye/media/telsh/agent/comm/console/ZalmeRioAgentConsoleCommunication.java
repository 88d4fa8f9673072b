package zalmerio.eye.media.telsh.agent.comm.console;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.media.telsh.agent.comm.ZalmeRioAgentCommunication;
import zalmerio.eye.util.BlockingQueue;

/**
 * Line-based agent communication: a listener thread puts reader lines into a queue, and readLine
 * takes them from there.
 */
public abstract class ZalmeRioAgentConsoleCommunication extends ZalmeRioAgentCommunication {

	
	protected ZalmeRioMessageExecuter executer = null;
	protected BufferedReader reader = null;
	protected PrintWriter writer = null;
	
	protected BlockingQueue listenerQueue;
	protected int readTimeout;
	protected int readSleepInterval;
	
	protected Thread listenerThread;
	protected ZalmeRioAgentConsoleHandlerListener listener;
	
	protected long maxBlockTimeout = 1 * 60 * 1000;
	protected int agentMaxMessageLength = -1;
	
	
	public ZalmeRioAgentConsoleCommunication() {	
				
	}
	
	public ZalmeRioAgentConsoleCommunication(Properties prop) {
		super(prop);
	}
	
	
	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
		// Created once and cached, so every caller shares one executer and its synchronized
		// sendMessage.
		if (executer == null) {
			executer = createConsoleZalmeRioMessageExecuter();
		}
		return executer;
	}
	
	
	public abstract ZalmeRioMessageExecuter createConsoleZalmeRioMessageExecuter();
	

	public BufferedReader getReader() {
		return reader;
	}

	public void setReader(BufferedReader reader) {
		this.reader = reader;
	}

	public PrintWriter getWriter() {
		return writer;
	}

	public void setWriter(PrintWriter writer) {
		this.writer = writer;
	}
	
	
	protected void startConsoleListener() {
		
		if (listenerQueue == null) {
			// Holds up to 1000 lines without blocking when full; pop waits up to maxBlockTimeout,
			// 60000 ms by default.
			listenerQueue = new BlockingQueue(1000);
			listenerQueue.setBlockOnMax(false);
			listenerQueue.setTimeoutWithoutBlock(1000L);
			listenerQueue.setMaxBlockPopTime(maxBlockTimeout);
		}
		
		if (getReader() != null) {
			listener = new ZalmeRioAgentConsoleHandlerListener(listenerQueue,getReader());
			listenerThread = new Thread(listener);
			listenerThread.start();		
		}
	}
	
	
	/**
	 * After closing, tells the agent to exit with an "exitService" message.
	 */
	@Override
	public void close() { 
		super.close();
		ZalmeRioMessageExecuter exe = this.createZalmeRioMessageExecuter();
		ZalmeRioMessage msgOut = new ZalmeRioMessage();
		msgOut.setHandlerKey("exitService");
		exe.sendMessage(msgOut);
	}
	
	
	protected String readLine() throws Exception {
		if (listenerQueue != null) {
			String result = null;
			long start = System.currentTimeMillis();
			result = (String) listenerQueue.pop();
			// A null result that took the full max pop time is a timeout, not the end of the
			// stream.
			if (result == null && listenerQueue.isMaxBlockPopTimeEnable() && listenerQueue.getMaxBlockPopTime() > 0) {
				long diff = System.currentTimeMillis() - start;
				if (diff >= listenerQueue.getMaxBlockPopTime()) {
					throw new Exception("zalmerio agent reacd timeout (" + listenerQueue.getMaxBlockPopTime() + ")");
				}
			}
			return result;
		}
		else if (reader != null) {
			return reader.readLine();
		}
		else {
			return null;
		}
	}
	
	protected void writeLine(String line) throws Exception {
		if (writer != null) {
			writer.print(line);
			// Always "\n", whatever line separator the platform uses, as the remote shell expects.
			writer.print("\n");
			writer.flush();
		}
	}

	public BlockingQueue getListenerQueue() {
		return listenerQueue;
	}

	public void setListenerQueue(BlockingQueue listenerQueue) {
		this.listenerQueue = listenerQueue;
	}

	public long getMaxBlockTimeout() {
		return maxBlockTimeout;
	}

	public void setMaxBlockTimeout(long maxBlockTimeout) {
		this.maxBlockTimeout = maxBlockTimeout;
	}

	public int getAgentMaxMessageLength() {
		return agentMaxMessageLength;
	}

	public void setAgentMaxMessageLength(int agentMaxMessageLength) {
		this.agentMaxMessageLength = agentMaxMessageLength;
	}

}
