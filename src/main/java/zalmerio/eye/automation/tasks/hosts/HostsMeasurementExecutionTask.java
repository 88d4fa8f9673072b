/*
 * Runs a host measurement of a configured type through HostsMeasurementRunner. The hosts come from
 * a comma-separated hosts attribute; when that attribute is unset, HostsManager supplies the
 * default hosts for the measurement type. setConfiguration and getConfiguration map the
 * measurement type, writer type and hosts to and from element attributes, so a saved task reloads
 * with the same values.
 */
package zalmerio.eye.automation.tasks.hosts;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;

public class HostsMeasurementExecutionTask extends XpoTask
{

	public static final String HOSTS_MEASUREMENT_EXECUTION_TYPE = "HostsMeasurementExecution";

	public static final String MEASUREMENT_TYPE_ATT = "measurementType";
	public static final String WRITER_TYPE_ATT = "writerType";
	public static final String HOSTS_ATT = "hosts";

	protected String measurementType;
	protected String measurementWriterType;
	protected String[] hosts;

	/**
	 * The type is always this constant, whatever the base class stores.
	 */
	public String getType()
	{
		return HOSTS_MEASUREMENT_EXECUTION_TYPE;
	}

	public void execute()
	{
		if (isDisabled() || !shouldBeExecutedByLicense())
			return;

		// Without a measurement type nothing runs, not even the default-host lookup.
		if (getMeasurementType() != null)
		{
			String[] hosts = getHosts();
			// Hosts stay null when the attribute was missing or empty, which triggers the fallback
			// to the default hosts for the type.
			if (hosts == null)
			{
				hosts = HostsManager.getInstance().getAllDefaultMeasurementInfoHosts(getMeasurementType());
			}

			// An empty or null default list also skips the run.
			if (hosts != null && hosts.length > 0)
			{
				HostsMeasurementRunner runner = new HostsMeasurementRunner();
				runner.setHosts(hosts);
				runner.setMeasurementType(getMeasurementType());
				runner.setMeasurementWriterType(getMeasurementWriterType());

				runner.run();
			}
		}
	}

	public String[] getHosts()
	{
		return this.hosts;
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
		setMeasurementWriterType(XMLUtil.getAttribute(elem, WRITER_TYPE_ATT, null));

		String hostsStr = XMLUtil.getAttribute(elem, HOSTS_ATT, null);
		// The value is split on commas without trimming, so "a, b" yields "a" and " b". An empty
		// attribute leaves any previously set hosts in place.
		if (hostsStr != null && hostsStr.length() > 0)
		{
			setHosts(hostsStr.split(","));
		}

	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);

		// Null values are left out rather than written as empty attributes, so on reload they read
		// back as null through the default.
		if (getMeasurementType() != null)
			elem.setAttribute(MEASUREMENT_TYPE_ATT, getMeasurementType());

		if (getMeasurementWriterType() != null)
			elem.setAttribute(WRITER_TYPE_ATT, getMeasurementWriterType());

		String hostsStr = getHostsAsString();
		if (hostsStr != null)
			elem.setAttribute(HOSTS_ATT, hostsStr);

		return elem;
	}

	/**
	 * Joins the hosts with commas, the inverse of the split in setConfiguration: {"h1","h2"} gives
	 * "h1,h2". Returns null when there are no hosts, so the attribute is omitted.
	 */
	protected String getHostsAsString()
	{
		if (hosts == null || hosts.length == 0)
			return null;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hosts.length; i++)
		{
			if (sb.length() > 0)
			{
				sb.append(",");
			}
			sb.append(hosts[i]);
		}

		return sb.toString();
	}

	public String getMeasurementType()
	{
		return measurementType;
	}

	public void setMeasurementType(String measurementType)
	{
		this.measurementType = measurementType;
	}

	public String getMeasurementWriterType()
	{
		return measurementWriterType;
	}

	public void setMeasurementWriterType(String measurementWriterType)
	{
		this.measurementWriterType = measurementWriterType;
	}

	public void setHosts(String[] hosts)
	{
		this.hosts = hosts;
	}
}
