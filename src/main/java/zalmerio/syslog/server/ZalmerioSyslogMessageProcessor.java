package zalmerio.syslog.server;

import org.productivity.java.syslog4j.impl.message.processor.AbstractSyslogMessageProcessor;

public class ZalmerioSyslogMessageProcessor extends AbstractSyslogMessageProcessor {

	private static final long serialVersionUID = -9180189813493777587L;

	/**
	 * A missing or empty local name is replaced by the configured one, or by "-". A trailing space
	 * is always appended after it.
	 */
	protected void appendLocalName(StringBuffer buffer, String localName) {

		if (localName == null || localName.length() <= 0) {

			// No local name or the empty string, so use the configured local name.
			if ((this.localName != null) && (this.localName.length() > 0)) {
				buffer.append(this.localName);
			} else {
				// Local name is not set, so a hyphen (-) is appended.
				buffer.append("-");
			}

		} else {

			// Local name was set in the message.
			buffer.append(localName);
		}

		buffer.append(' ');
	}

}
