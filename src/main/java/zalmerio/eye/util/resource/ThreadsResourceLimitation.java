/*
 * Holds the thread limits for one resource key: total, per host, per process and per processor.
 * They are read from and written back to XML element attributes. ThreadsResource.update applies
 * the total, per-process and per-processor values, skipping the latter two when they are not
 * positive. The per-processor default comes from a configuration property and is 1 when that
 * property is absent.
 */
package zalmerio.eye.util.resource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class ThreadsResourceLimitation extends ResourceLimitation {
	
	public static final String MAX_THREADS_ATT = "maxThreads";
	public static final String MAX_THREADS_PER_HOST_ATT = "maxThreadsPerHost";
	public static final String MAX_THREADS_PER_PROCESS_ATT = "maxThreadsPerProcess";
	public static final String MAX_THREADS_PER_PROCESSOR_ATT = "maxThreadsPerProcessor";

	protected int maxNumberOfThreads = 1;
	protected int maxNumberOfThreadsPerHost = 1;
	protected int maxNumberOfThreadsPerProcess = -1;
	protected int maxNumberOfThreadsPerProcessor  = -1;
	
	/**
	 * Read from the properties manager each time an instance is built, and used only when the
	 * per-processor attribute is missing.
	 */
	protected int DEFAULT_MAX_THREADS_PER_PROCESSOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("threadsResourceLimitation.maxNumberOfThreadsPerProcessor", 1);
	
	public ThreadsResourceLimitation() {
		super();
		setResourceType(ThreadsResourceRequest.THREADS);
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// Missing attributes give 1 for total and per host, -1 for per process, and the configured
		// default for per processor.
		setMaxNumberOfThreads(XMLUtil.getAttribute(elem, MAX_THREADS_ATT, 1));
		setMaxNumberOfThreadsPerHost(XMLUtil.getAttribute(elem, MAX_THREADS_PER_HOST_ATT, 1));
		setMaxNumberOfThreadsPerProcess(XMLUtil.getAttribute(elem, MAX_THREADS_PER_PROCESS_ATT, -1));
		setMaxNumberOfThreadsPerProcessor(XMLUtil.getAttribute(elem, MAX_THREADS_PER_PROCESSOR_ATT, DEFAULT_MAX_THREADS_PER_PROCESSOR));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if (elem != null) {
			
			// The total is always written, but values of -1 are left out. On reading back, a
			// missing per-process attribute returns -1, while a missing per-processor one returns
			// the configured default rather than -1.
			elem.setAttribute(MAX_THREADS_ATT, String.valueOf(maxNumberOfThreads));
			if (maxNumberOfThreadsPerHost != -1) {
				elem.setAttribute(MAX_THREADS_PER_HOST_ATT, String.valueOf(maxNumberOfThreadsPerHost));
			}
			if (maxNumberOfThreadsPerProcess != -1) {
				elem.setAttribute(MAX_THREADS_PER_PROCESS_ATT, String.valueOf(maxNumberOfThreadsPerProcess));
			}
			if (maxNumberOfThreadsPerProcessor != -1) {
				elem.setAttribute(MAX_THREADS_PER_PROCESSOR_ATT, String.valueOf(maxNumberOfThreadsPerProcessor));
			}
		}
		return elem;
	}

	public int getMaxNumberOfThreads() {
		return maxNumberOfThreads;
	}

	public void setMaxNumberOfThreads(int maxNumberOfThreads) {
		this.maxNumberOfThreads = maxNumberOfThreads;
	}

	public int getMaxNumberOfThreadsPerHost() {
		return maxNumberOfThreadsPerHost;
	}

	public void setMaxNumberOfThreadsPerHost(int maxNumberOfThreadsPerHost) {
		this.maxNumberOfThreadsPerHost = maxNumberOfThreadsPerHost;
	}

	public int getMaxNumberOfThreadsPerProcess() {
		return maxNumberOfThreadsPerProcess;
	}

	public void setMaxNumberOfThreadsPerProcess(int maxNumberOfThreadsPerProcess) {
		this.maxNumberOfThreadsPerProcess = maxNumberOfThreadsPerProcess;
	}

	public int getMaxNumberOfThreadsPerProcessor() {
		return maxNumberOfThreadsPerProcessor;
	}

	public void setMaxNumberOfThreadsPerProcessor(int maxNumberOfThreadsPerProcessor) {
		this.maxNumberOfThreadsPerProcessor = maxNumberOfThreadsPerProcessor;
	}

	/**
	 * True only when more than one thread is allowed. A limit of 1 or less reports that the
	 * resource is not used.
	 */
	public boolean useResource() {
		return (getMaxNumberOfThreads() > 1);
	}
	
	public String getDataAsString() {
		String msg = "<b>Max Threads:</b> " + String.valueOf(maxNumberOfThreads);
		// The per-host figure is shown only when no host is set, meaning this is the general
		// limitation for the key rather than one host's.
		if (host == null) {
			msg = msg + ", <b>Max Threads per Host:</b> " + String.valueOf(maxNumberOfThreadsPerHost);
		}
		
		return msg;
	}
	
	/**
	 * Compares through getDataAsString after the superclass check. Only the total and, for a
	 * general limitation, the per-host value take part; per-process and per-processor values do
	 * not.
	 */
	public boolean equals(ThreadsResourceLimitation res) {
		if (super.equals(res)) {
			return getDataAsString().equals(res.getDataAsString());
		} else {
			return false;
		}
	}

}
