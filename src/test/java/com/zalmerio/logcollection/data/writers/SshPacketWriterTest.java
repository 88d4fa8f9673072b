package com.zalmerio.logcollection.data.writers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.data.StringDataPacket;

/** Collection to an SSH location: lines buffered for the remote file are kept until they are sent. */
public class SshPacketWriterTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static StringDataPacket packet(String line) {
		StringDataPacket packet = new StringDataPacket();
		packet.setStringValue(line);
		return packet;
	}

	@Test
	public void linesOfTheLastFileAreStillBufferedWhenTheNextFileIsCollected() throws Exception {
		SshPacketWriter writer = new SshPacketWriter();
		writer.file = new File(tmp.getRoot(), "ch1_ca1.log.gz");
		writer.update(new WriterInfo());
		writer.writePacket(packet("2021-10-05 first\n"));
		writer.update(new WriterInfo());
		writer.writePacket(packet("2021-10-05 second\n"));
		writer.closeTmpStream();

		try (InputStream in = new GZIPInputStream(new FileInputStream(writer.file))) {
			assertEquals("2021-10-05 first\n2021-10-05 second\n", new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
