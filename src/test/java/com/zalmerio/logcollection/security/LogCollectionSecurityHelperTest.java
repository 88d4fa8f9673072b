package com.zalmerio.logcollection.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.data.writers.ZipFilePacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

/** Collection checksums: a collected file's digest is kept in the writers meta and tells a tampered file. */
public class LogCollectionSecurityHelperTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String md5(byte[] data) throws Exception {
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16);
	}

	@Test
	public void storedChecksumMatchesTheFileUntilItIsChanged() throws Exception {
		File collected = tmp.newFile("app.log");
		byte[] data = "2021-10-05 first\n2021-10-05 second\n".getBytes("UTF-8");
		Files.write(collected.toPath(), data);

		String checksum = LogCollectionSecurityHelper.updateMessageDigestFromFile(collected, -1, "MD5");
		assertEquals(md5(data), checksum);
		// the length kept in the meta bounds the digest of a file that grew since
		assertEquals(md5(Arrays.copyOf(data, 17)), LogCollectionSecurityHelper.updateMessageDigestFromFile(collected, 17, "MD5"));

		FileLocationInfo checksumLocation = new FileLocationInfo();
		checksumLocation.setPath(tmp.newFolder("checksums").getPath());
		Properties meta = new Properties();
		meta.setProperty(collected.getPath(), checksum);
		LogCollectionHelper.saveWriterMetaDatasDigest(meta, checksumLocation, "cu1", "ca1");
		String stored = LogCollectionHelper.getWritersMeta(checksumLocation, "cu1", "ca1").getProperty(collected.getPath());
		assertEquals(checksum, stored);

		Files.write(collected.toPath(), "2021-10-05 first\n2021-10-05 forged\n".getBytes("UTF-8"));
		assertNotEquals(stored, LogCollectionSecurityHelper.updateMessageDigestFromFile(collected, -1, "MD5"));
	}

	@Test
	public void appendingToACollectedZipKeepsWhatItHeld() throws Exception {
		File dir = tmp.newFolder("zipped");
		File zip = new File(dir, "col.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("col.zip"));
			out.write("2021-10-05 first\n".getBytes("UTF-8"));
		}
		FileLocationInfo location = new FileLocationInfo();
		location.setPath(dir.getPath());
		location.setFileNamePattern("col.zip");
		ZipFilePacketWriter writer = new ZipFilePacketWriter();
		writer.setLocationInfo(location);
		writer.setAppend(true);
		writer.init(null);
		StringDataPacket packet = new StringDataPacket();
		packet.setStringValue("2021-10-05 second\n");
		writer.writePacket(packet);
		writer.close();

		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			in.getNextEntry();
			assertEquals("2021-10-05 first\n2021-10-05 second\n", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void aNewZipLeavesTheLastRotatedOneAlone() throws Exception {
		File dir = tmp.newFolder("rotated");
		byte[] older = "2021-10-04 older\n".getBytes("UTF-8");
		Files.write(new File(dir, "col.zip").toPath(), older);
		Files.write(new File(dir, "col_1.zip").toPath(), older);
		FileLocationInfo location = new FileLocationInfo();
		location.setPath(dir.getPath());
		location.setFileNamePattern("col.zip");
		ZipFilePacketWriter writer = new ZipFilePacketWriter();
		writer.setLocationInfo(location);
		writer.setAppend(false);
		writer.init(null);
		writer.close();

		assertEquals(new String(older, "UTF-8"), new String(Files.readAllBytes(new File(dir, "col_1.zip").toPath()), "UTF-8"));
		assertTrue(new File(dir, "col_2.zip").exists());
	}
}
