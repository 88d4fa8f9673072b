package com.zalmerio.logcollection.security;

import java.util.List;

/**
* The request to get log collection checksum. 
*/
public class LogCollectionChecksumRequest
{
	/**
	 * Untyped list; the code shown never reads or writes these fields.
	 */
	protected List mailAddresses;
	protected String lbmId;
	protected String lbmName;
}
