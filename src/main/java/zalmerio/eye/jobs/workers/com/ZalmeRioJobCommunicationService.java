/*
 * Abstract base for job communication services with an init, start and dispose lifecycle, a
 * per-class logger and a helper that builds registration properties carrying a unique key and its
 * encrypted form.
 */
package zalmerio.eye.jobs.workers.com;

import java.rmi.server.UID;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.util.crypto.CryptoUtil;

public abstract class ZalmeRioJobCommunicationService {

	protected Logger log = Logger.getLogger(this.getClass());

	public abstract void init() throws Exception;

	public abstract void start() throws Exception;

	public abstract void dispose();
	
	/**
	 * Joins a fresh UID with the current millisecond time as "<uid>_<millis>" and encrypts it with
	 * CryptoUtil; the three properties are set together only when encryption returns non-null,
	 * otherwise the result is empty.
	 */
	protected Properties createRegisterProperties() throws Exception {
		
		Properties prop = new Properties();
		String key = new UID().toString();

		if (key != null) {
			String timeStr = String.valueOf(System.currentTimeMillis());
			key = key + "_" + timeStr;
			String encKey = CryptoUtil.encryptToHex(key);
			if (encKey != null) {
				prop.setProperty("clusterKey", key);
				prop.setProperty("timestamp", timeStr);
				prop.setProperty("clusterEnc", encKey);
			}

		}
		return prop;
	}

}
