/*
 * Handles a message that changes metric collection for one known host. It checks the host and
 * metricsAction properties, splits the action on ';' and uses the first part as the verb: disable
 * turns every measurement off, default passes null configurations to the hosts manager, and enable
 * applies per-type intervals. Invalid input or any failure ends with an error on the response
 * message.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;

public class ServerMetricsConsumerHandler extends
		ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		String host = null;
		String metricsAction = null;
		try{
			getUser(message);
			host = message
			.getProperty("host");
			if (host == null || host.length() == 0) {
				responseMessage
						.setError("No server was delivered");
				return;
			}
			HostsManager hostsMgr = HostsManager.getInstance();
			final HostInfo info = hostsMgr.getHostInfo(host);
			if (info == null) {
				responseMessage
						.setError("Server is not exists");
				return;
			}
			metricsAction = message
			.getProperty("metricsAction");
			if (metricsAction == null || metricsAction.length() == 0) {
				responseMessage
						.setError("No metrics action was delivered");
				return;
			}
			// Splitting a string of only separators, such as ";;", yields an empty array, hence
			// this second check.
			final String[] actions = metricsAction.split(";");
			if (actions.length == 0) {
				responseMessage
						.setError("No metrics action was delivered");
				return;
			}
			String action = actions[0].trim();
			if (action.equalsIgnoreCase("disable")) {
				// Each measurement is deep-cloned, set to "none" with no runner or interval, and
				// put back under its measurement type before the whole map is sent.
				HashMap hostMetrics = hostsMgr.getHostMeasurementConfigurations(host, true);
				Iterator iterator = hostMetrics.values().iterator();
				while (iterator.hasNext()) {
					HostMeasurementConfiguration measure = (HostMeasurementConfiguration) iterator.next();
					measure = (HostMeasurementConfiguration)measure.deepClone();
					measure.setMeasurementRunner(null);
					measure.setSamplingInterval(null);
					measure.setMeasurementDataType("none");
					hostMetrics.put(measure.getMeasurementType(), measure);
				}
				hostsMgr.updateHostMeasurementConfigurations(info, hostMetrics, true);
				return;
			}
			else if (action.equalsIgnoreCase("default")) {
				hostsMgr.updateHostMeasurementConfigurations(info, null, true);
				return;
			}
			else if (action.equalsIgnoreCase("enable")) {
				// Each further part is a comma-separated list of key=value pairs; pairs without
				// '=' or starting with it are dropped, nothing is trimmed, and a part is kept
				// under its "type". Example: "enable;type=cpu,interval=5m" maps cpu to interval
				// 5m.
				HashMap map = new HashMap();
				for (int i = 1; i < actions.length; i++) {
					String actionPart = actions[i];
					String[] props = actionPart.split(",");
					Properties prop = new Properties();
					for (int j = 0; j < props.length; j++) {
						String propPair = props[j];
						int index = propPair.indexOf("=");
						if(index > 0){
							String key = propPair.substring(0,index);
							String value = propPair.substring(index+1,propPair.length());
							prop.put(key, value);
						}
					}
					String type = prop.getProperty("type");
					if(type != null && type.length() > 0){
						map.put(type, prop);
					}
				}
				boolean doUpdate = false;
				HashMap hostMetrics = hostsMgr.getHostMeasurementConfigurations(host, true);
				Iterator iterator = hostMetrics.values().iterator();
				// Measurements whose type is not in the message, or has no interval key, are put
				// back unchanged.
				while (iterator.hasNext()) {
					HostMeasurementConfiguration measure = (HostMeasurementConfiguration) iterator.next();
					measure = (HostMeasurementConfiguration)measure.deepClone();
					Properties prop = (Properties)map.get(measure.getMeasurementType());
					if(prop != null && prop.containsKey("interval")){
						String intervalValue = prop.getProperty("interval");
						// An interval one character long or empty turns the measurement off
						// instead, unless it is already "none".
						if(intervalValue != null && intervalValue.length() > 1){
							// last character is the unit (h/m/s), the rest is the number
							char c = intervalValue.charAt(intervalValue.length()-1);
							int num = -1;
							try{
								num = Integer.parseInt(intervalValue.substring(0,intervalValue.length()-1));
							}catch(Exception e){
								responseMessage
								.setError("Wrong interval "+intervalValue);
								return;
							}
							long hourInterval = 0;
							long minInterval = 0;
							long secInterval = 0;
							final String samplingInterval;
							switch (c) {
								case 'h':
									samplingInterval = num+"_hour";
									hourInterval = num;
									break;
								case 'm':
									samplingInterval = num+"_minute";
									hourInterval = 1;
									minInterval = num;
									break;
								case 's':
									samplingInterval = num+"_second";
									minInterval = 1;
									hourInterval = 1;
									secInterval = num;
									break;
	
								default:
									responseMessage
									.setError("Wrong interval "+intervalValue);
									return;
							}
							// Null-safe comparison: only a changed interval rebuilds the runner;
							// an equal one skips to the next measurement without storing its
							// clone.
							if((samplingInterval == null || measure.getSamplingInterval() == null) ? 
									samplingInterval != measure.getSamplingInterval() : !samplingInterval.equals(measure.getSamplingInterval())){
								measure.setMeasurementDataType("internal");
								doUpdate = true;
								ErrorModel errmod = new ErrorModel();
								HostsMeasurementRunner runner = DashboardAdminHelper.getHostsMeasurementRunner(null, errmod, host, measure.getMeasurementType(), measure.getMeasurementDataType(), samplingInterval, false);
								// Returning here skips the update, so no earlier change from this
								// message is saved either.
								if(errmod.getErrorCount() > 0){
									responseMessage
									.setError("Error while building measurment:"+errmod.getErrors()[0]);
									return;
								}
								measure.setMeasurementRunner(runner);
								measure.setSamplingInterval(samplingInterval);
							}
							else{
								continue;
							}
						}
						else{
							if(measure.getMeasurementDataType() == null || !measure.getMeasurementDataType().equals("none")){
								measure.setMeasurementRunner(null);
								measure.setSamplingInterval(null);
								measure.setMeasurementDataType("none");
								doUpdate = true;
							}
						}
					}
					hostMetrics.put(measure.getMeasurementType(), measure);
				}
				// The manager is called only when at least one measurement changed.
				if(doUpdate)
					hostsMgr.updateHostMeasurementConfigurations(info, hostMetrics, true);
				return;
			}
			else{
				responseMessage
				.setError("Unknown metrics action "+action);
				return;
			}
		}catch(Exception e){
			log.error("Failed to update metrics for host "+host+" and actio "+metricsAction,e);
			responseMessage.setError("Failed to update metrics for host "+host+" and actio "+metricsAction,
					e);
			return;
		}

	}

}
