/*
 * Creates data forwarders for one class name. The class is loaded once, through the thread context
 * class loader, when the factory is built. Each call then makes a new instance, initialises it
 * with the given configuration, and returns it, or null on any failure.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarderFactory;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class ZalmeRioDataForwarderFactory implements DataForwarderFactory {

	protected Logger log = Logger.getLogger(this.getClass());

	protected String name;
	protected String className;
	protected Class<DataForwarder> clazz;

	public ZalmeRioDataForwarderFactory(String name, String className) {
		super();
		this.name = name;
		this.className = className;
		try {
			final ClassLoader cl = Thread.currentThread()
					.getContextClassLoader();
			@SuppressWarnings("unchecked")
			final Class<DataForwarder> loadClass = (Class<DataForwarder>) cl
					.loadClass(className);
			// If loading fails, clazz stays null and each creation relies only on the
			// Class.forName fallback.
			this.clazz = loadClass;
		} catch (Throwable t) {
			log.error("Could not find a forwarding class for name = " + name
					+ " className = " + className, t);
		}
	}

	@Override
	public DataForwarder createDataForwarder(JSONObject conf) {
		DataForwarder ret = null;

		try {
			if (clazz != null) {
				try {
					ret = clazz.newInstance();
				} catch (Throwable t) {
					ret = null;
				}
			}
			// fall back to the default class loader when the context loader could not provide an instance
			if (ret == null) {
				try {
					// Single-argument Class.forName resolves through the loader that defined this
					// factory class.
					ret = (DataForwarder) Class.forName(className)
							.newInstance();
				} catch (Throwable t) {
					ret = null;
				}
			}

			// A forwarder whose init reports failure is discarded, with its messages joined by
			// commas in the log; any throwable in this block is logged and yields null.
			final ForwarderInitResponse initResponse = ret.init(conf);
			if (!initResponse.isInitOk()) {
				log.error("Could not initialize data forwarder. name = " + name
						+ " className = " + className + " "
						+ String.join(",", initResponse.getMessages()));
				ret = null;
			}
		} catch (Throwable t) {
			log.error("Could not create a data forwarder", t);
			ret = null;
		}

		return ret;
	}

	@Override
	public String getName() {
		return name;
	}

}
