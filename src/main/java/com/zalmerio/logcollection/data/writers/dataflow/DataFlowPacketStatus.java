/*
 * The two outcomes a packet flow can end in.
 */
package com.zalmerio.logcollection.data.writers.dataflow;

public enum DataFlowPacketStatus{
	
	DONE,
	ERROR
}
