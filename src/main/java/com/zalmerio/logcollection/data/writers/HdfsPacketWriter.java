package com.zalmerio.logcollection.data.writers;

/**
 * Hadoop file packet writer
 */
//TODO: implement
public class HdfsPacketWriter extends FilePacketWriter {

}
