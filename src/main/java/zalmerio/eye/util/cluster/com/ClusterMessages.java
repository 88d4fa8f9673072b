/*
 * Batches message payloads into one in-memory stream of gzip-compressed Java serialization,
 * together with a count and optional summaries. addMessage appends to the batch. getBytes closes
 * the stream to finish the gzip data, hands back the bytes, summary and count, and starts a fresh
 * batch through reset and init. The methods that change the batch are synchronized on the
 * instance.
 */
package zalmerio.eye.util.cluster.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;

public class ClusterMessages
{

	protected long lastUpdated;
	protected int numberOfMessages = 0;
	protected ObjectOutputStream bytesObjectOut = null;// message.getData() objects, gzipped
	protected ByteArrayOutputStream bytesOut = null;
	protected ArrayList<String> messageSummaries = new ArrayList<>();
	protected boolean writeMessageSummary;
	protected static final Logger log = Logger.getLogger(ClusterMessages.class);

	public ClusterMessages()
	{
		// Read once in the constructor, so changing the setting later has no effect on an existing
		// instance.
		writeMessageSummary = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.writeMessageSummary", false);
		init();
	}

	/**
	 * Replaces the buffer, the summaries and the stream. ObjectOutputStream writes its header
	 * through the gzip wrapper as soon as it is built, which is why this can throw IOException.
	 */
	protected boolean init()
	{
		numberOfMessages = 0;
		bytesOut = new ByteArrayOutputStream();
		messageSummaries = new ArrayList<>();
		try
		{
			bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
			return true;
		}
		catch (IOException e)
		{
			log.error("Failed to create output stream for cluster messages ", e);
			return false;
		}
	}

	/**
	 * The count and lastUpdated advance and true is returned even when writeObject fails, so the
	 * count can exceed the number of objects actually in the stream.
	 */
	public synchronized boolean addMessage(ZalmeRioMessage message)
	{
		try
		{
			bytesObjectOut.writeObject(message.getData());

			if (writeMessageSummary)
			{
				// Absent summaries are recorded as "NA"; the null check covers a null from
				// getPropertyStr.
				String summary = message.getPropertyStr("summary", "NA");
				if (summary != null)
					messageSummaries.add(summary);
			}
		}
		catch (IOException e)
		{
			String propsList = message.getPropertiesList();
			if (propsList == null)
				propsList = "";
			log.error("Failed to write message " + propsList, e);
		}
		numberOfMessages++;
		lastUpdated = System.currentTimeMillis();
		return true;
	}

	public synchronized ClusterMessagesResponse getBytes()
	{
		if (bytesOut != null)
		{
			try
			{
				// Closing flushes the object stream and writes the gzip trailer; bytes read before
				// this would be incomplete gzip data.
				bytesObjectOut.close();
				byte[] bytes = bytesOut.toByteArray();
				// The count and summary are captured before reset, because reset replaces them.
				int numOfMessages = numberOfMessages;
				// The summary is the list's toString, e.g. two summaries a and b give "[a, b]"; it
				// is null when there are none.
				String summary = messageSummaries != null && messageSummaries.size() > 0 ? messageSummaries.toString() : null;
				reset();
				return new ClusterMessagesResponse(bytes, summary, numOfMessages);
			}
			catch (IOException e)
			{
				log.error("Failed to close cluster messages output stream", e);
			}
		}
		// Reached only when close throws, since init always sets bytesOut; the batch is then not
		// reset.
		return null;
	}

	public int getNumberOfMessages()
	{
		return numberOfMessages;
	}

	/**
	 * Returns the live list, which each reset replaces with a new one.
	 */
	public ArrayList<String> getMessageSummaries()
	{
		return messageSummaries;
	}

	public synchronized boolean reset()
	{
		return init();
	}

	public long getLastUpdated()
	{
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Holds one finished batch: the gzip bytes, the message count at the moment of the cut, and
	 * the joined summary.
	 */
	public static class ClusterMessagesResponse
	{
		byte[] bytes;
		int numOfMessages;
		String summary;

		public ClusterMessagesResponse(byte[] bytes, String summary, int numOfMessages)
		{
			super();
			this.bytes = bytes;
			this.summary = summary;
			this.numOfMessages = numOfMessages;
		}

		public byte[] getBytes()
		{
			return bytes;
		}

		public void setBytes(byte[] bytes)
		{
			this.bytes = bytes;
		}

		public String getSummary()
		{
			return summary;
		}

		public void setSummary(String summary)
		{
			this.summary = summary;
		}

		public int getNumOfMessages()
		{
			return numOfMessages;
		}

		public void setNumOfMessages(int numOfMessages)
		{
			this.numOfMessages = numOfMessages;
		}

	}

}
