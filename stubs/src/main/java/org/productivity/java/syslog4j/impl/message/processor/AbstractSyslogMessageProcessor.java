// Stand-in for org.productivity.java.syslog4j.impl.message.processor.AbstractSyslogMessageProcessor of syslog4j 0.9.46 (only 0.9.30 is served): it shadows the jar's class, so it keeps every member of 0.9.30 and adds the protected localName and the appendLocalName hook of 0.9.46, which this tree uses.
package org.productivity.java.syslog4j.impl.message.processor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.productivity.java.syslog4j.SyslogConstants;
import org.productivity.java.syslog4j.SyslogMessageProcessorIF;
import org.productivity.java.syslog4j.util.SyslogUtility;

public abstract class AbstractSyslogMessageProcessor implements SyslogMessageProcessorIF, SyslogConstants {

	private static final long serialVersionUID = -5413127301924500938L;

	protected String localName = null;

	public AbstractSyslogMessageProcessor() {
		this.localName = SyslogUtility.getLocalName();
	}

	public byte[] createPacketData(byte[] header, byte[] message, int start, int length) {
		return createPacketData(header, message, start, length, null, null);
	}

	public byte[] createPacketData(byte[] header, byte[] message, int start, int length, byte[] splitBeginText, byte[] splitEndText) {
		if (header == null || message == null || start < 0 || length < 0) {
			return null;
		}

		int dataLength = header.length + length;
		if (splitBeginText != null) {
			dataLength += splitBeginText.length;
		}
		if (splitEndText != null) {
			dataLength += splitEndText.length;
		}

		byte[] data = new byte[dataLength];

		System.arraycopy(header, 0, data, 0, header.length);
		int pos = header.length;

		if (splitBeginText != null) {
			System.arraycopy(splitBeginText, 0, data, pos, splitBeginText.length);
			pos += splitBeginText.length;
		}

		System.arraycopy(message, start, data, pos, length);
		pos += length;

		if (splitEndText != null) {
			System.arraycopy(splitEndText, 0, data, pos, splitEndText.length);
		}

		return data;
	}

	protected void appendLocalName(StringBuffer buffer, String localName) {
		if (localName != null) {
			buffer.append(localName);
		} else {
			buffer.append(this.localName);
		}
		buffer.append(' ');
	}

	public String createSyslogHeader(int facility, int level, boolean sendLocalTimestamp, boolean sendLocalName) {
		StringBuffer buffer = new StringBuffer();

		int priority = facility | level;

		buffer.append("<");
		buffer.append(priority);
		buffer.append(">");

		if (sendLocalTimestamp) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.ENGLISH);
			String datePrefix = dateFormat.format(new Date());

			int pos = buffer.length() + 4;
			buffer.append(datePrefix);

			// RFC 3164: a day of month below 10 is padded with a space, not a zero.
			if (buffer.charAt(pos) == '0') {
				buffer.setCharAt(pos, ' ');
			}
		}

		if (sendLocalName) {
			appendLocalName(buffer, null);
		}

		return buffer.toString();
	}
}
