/*
 * Reads an input stream and an error stream on consumer threads and, when a flow is set, writes
 * replies to the output stream whenever input goes quiet. The input consumer collects finished
 * lines and exposes the unfinished current line and the time of its last character, which run
 * polls to decide when to answer.
 */
package com.zalmerio.logcollection.util.streams;

import zalmerio.eye.util.InputStreamConsumer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class IOStreamInteractor {
	/**
	 * Quiet period in milliseconds after the last character before the current line is offered to
	 * the flow.
	 */
	public static final long timeToWait = 250;

	protected final static Logger log = Logger.getLogger(IOStreamInteractor.class);
	
	protected CharInputStreamConsumer charInputStreamConsumer;
	protected InputStreamConsumer errorStreamConsumer;
	protected OutputStreamProvider writer;
	protected StreamInteractorFlow flow;
	protected InputStream in = null;
	protected InputStream err = null;
	protected OutputStream out = null;
	protected long bytes;
	protected boolean closeInput = true;
	protected boolean closeOutput = true;
	protected long lastRead;
	protected String currentLine;
	protected boolean cancel = false;

	public IOStreamInteractor(InputStream in, InputStream err, OutputStream out)	{
		charInputStreamConsumer = new CharInputStreamConsumer(in, "INPUT");
		errorStreamConsumer = new InputStreamConsumer(err, "ERROR");
		writer = new OutputStreamProvider(out, "OUTPUT");
		this.in = in;
		this.err = err;
		this.out = out;
	}
	
	/**
	 * Starts consuming the streams; when a flow is set, answers the current
	 * input line once no input has arrived for timeToWait milliseconds
	 */
	public void run()	{
		charInputStreamConsumer.start();
		errorStreamConsumer.start();
		
		if (flow!=null)	{
			while (charInputStreamConsumer.isAlive())	{
				// Before any character arrives lastRead is 0, so this holds at once, but the
				// current line is then null and the flow returns null for it.
				if (System.currentTimeMillis()-charInputStreamConsumer.getLastRead()>timeToWait)	{
					String output = flow.getOutput(charInputStreamConsumer.getCurrentLine());
					if (output!=null)
						writer.write(output);
				}
			}
		}
	}
	
	public StreamInteractorFlow getFlow() {
		return flow;
	}

	public void setFlow(StreamInteractorFlow flow) {
		this.flow = flow;
	}
	
	public List getOutputMessages()	{
		if (charInputStreamConsumer!=null)	{
			return charInputStreamConsumer.getMessages(false);
		}
		return null;
	}
}
