/*
 * Defines the version 1 key layout: four properties (OS name, OS architecture, IP addresses and
 * machine name UID), each with its own single-bit mask, plus the bit order in which key values are
 * decoded.
 */
package zalmerio.eye.security.serverkey.builder;

import java.util.ArrayList;

import zalmerio.eye.security.ZalmeRioLicenseIntervals;

public class ZalmeRioServerKeyV1Builder extends ZalmeRioServerKeyBuilder
{
	public static final String SERVER_KEY_VERSION_1 = "1";

	/**
	 * Distinct single bits, so they can be ORed into one key mask and tested separately.
	 */
	public static final byte OS_NAME_MASK = 0x01;
	public static final byte OS_ARCH_MASK = 0x02;
	public static final byte OS_VERSION_MASK = 0x04;
	public static final byte IP_ADDRESS_MASK = 0x08;
	public static final byte MACHINE_NAME_UID_MASK = 0x10;

	public ZalmeRioServerKeyV1Builder ()
	{
		super ();
	}

	public String getVersion ()
	{
		return SERVER_KEY_VERSION_1;
	}

	protected void initServerKeyProperties ()
	{
		// Runs from the superclass constructor. The last argument is an interval looked up per
		// property; the machine name UID uses its own interval name.
		serverKeyProperties = new ArrayList ();

		serverKeyProperties.add (new ZalmeRioServerKeyProperty (SERVER_KEY_PROPERTY_TYPE_SYSTEM_PROPERTY, "os.name", "OS Name", OS_NAME_MASK, true, ZalmeRioLicenseIntervals.getInstance ().getInterval ("INTERVAL_INVALID_SERVER_KEY")));
		serverKeyProperties.add (new ZalmeRioServerKeyProperty (SERVER_KEY_PROPERTY_TYPE_SYSTEM_PROPERTY, "os.arch", "OS Architecture", OS_ARCH_MASK, true, ZalmeRioLicenseIntervals.getInstance ().getInterval ("INTERVAL_INVALID_SERVER_KEY")));

		serverKeyProperties.add (new ZalmeRioServerKeyProperty (SERVER_KEY_PROPERTY_TYPE_IP_ADDRESS, "ipAddress", "IP Address", IP_ADDRESS_MASK, true, ZalmeRioLicenseIntervals.getInstance ().getInterval ("INTERVAL_INVALID_SERVER_KEY")));

		serverKeyProperties.add (new ZalmeRioServerKeyProperty (SERVER_KEY_PROPERTY_TYPE_MACHINE_NAME_UID, "machineNameUID", "Machine Name UID", MACHINE_NAME_UID_MASK, true, ZalmeRioLicenseIntervals.getInstance ().getInterval ("INTERVAL_INVALID_MACHINE_NAME_UID")));
	}

	protected void initMasksArr ()
	{
		// Decoding assigns values in this order. OS_VERSION_MASK has no property above, so a value
		// under bit 0x04 is consumed but never compared.
		masksArr = new byte[] { OS_NAME_MASK, OS_ARCH_MASK, OS_VERSION_MASK, IP_ADDRESS_MASK, MACHINE_NAME_UID_MASK };
	}

}
