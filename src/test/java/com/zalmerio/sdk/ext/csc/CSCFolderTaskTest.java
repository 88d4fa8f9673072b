package com.zalmerio.sdk.ext.csc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.messaging.consumers.admin.AddEnvironmentVariablesConsumerHandler;
import zalmerio.eye.messaging.consumers.data.log.AddLogMessageConsumeHandler;
import zalmerio.eye.security.LicenceIssuer;

/**
 * A log that the SDK's addLog makes (behind the licence) is kept by the folder task while younger than its age and
 * removed past it; two environment variables that the SDK adds are kept in the shipped General table and read back.
 */
public class CSCFolderTaskTest {

	@Test
	public void sdkMadeLogIsRemovedPastItsAgeAndSdkVariablesAreReadBack() throws Exception {
		TwoLogsFixture fixture = TwoLogsFixture.create("cscFolderTask");
		File logsConf = new File(fixture.root, "conf/logsconf");
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			issuer.licenseRoot(fixture.root);
			ZalmeRioMessage add = new ZalmeRioMessage();
			add.setProperty("logName", "sdkLog");
			add.setProperty("logPath", "ROOT->Aging");
			add.setProperty("filesPath", new File(fixture.root, "testlogs/app.log").getPath());
			AddLogMessageConsumeHandler handler = new AddLogMessageConsumeHandler();
			handler.messageArrived(add);
			assertNull(handler.getResponse().getError());
		}
		String root = fixture.root.getPath() + File.separator;
		new CSCFolderTask().removeMembersByPath(root, "root--Aging", 60 * 60 * 1000L);
		assertEquals(1, logsConf.list((dir, name) -> name.startsWith("sdkLog_")).length);
		Thread.sleep(5);
		new CSCFolderTask().removeMembersByPath(root, "root--Aging", 1);
		assertEquals(0, logsConf.list((dir, name) -> name.startsWith("sdkLog_")).length);

		ZalmeRioMessage vars = new ZalmeRioMessage();
		vars.setProperty("keysList", "dbHost*;*dbPort");
		vars.setProperty("valuesList", "db.example.org*;*5432");
		new AddEnvironmentVariablesConsumerHandler().messageArrived(vars);
		assertEquals("db.example.org", ZalmerioEnvironmentManager.getInstance().getEnvParam("dbHost"));
		assertEquals("5432", ZalmerioEnvironmentManager.getInstance().getEnvParam("dbPort"));
	}

	@Test
	public void storageLogIsRemovedPastItsAge() throws Exception {
		TwoLogsFixture fixture = TwoLogsFixture.create("cscFolderTask");
		File logsConf = new File(fixture.root, "conf/logsconf");
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			issuer.licenseRoot(fixture.root);
			ZalmeRioMessage add = new ZalmeRioMessage();
			add.setProperty("logName", "storageLog");
			add.setProperty("logPath", "ROOT->StorageAging");
			add.setProperty("filesPath", new File(fixture.root, "testlogs/app.log").getPath());
			new AddLogMessageConsumeHandler().messageArrived(add);
		}
		// A storage log: the same log with the "_STORAGE" suffix on its id, in its file name and in its folder.
		String id = logsConf.list((dir, name) -> name.startsWith("storageLog_"))[0].replace(".xml", "");
		new File(logsConf, id + ".xml").renameTo(new File(logsConf, id + "_STORAGE.xml"));
		for (File module : new File(fixture.root, "conf/modules").listFiles()) {
			String xml = new String(Files.readAllBytes(module.toPath()), "UTF-8");
			Files.write(module.toPath(), xml.replace("\"" + id + "\"", "\"" + id + "_STORAGE\"").getBytes("UTF-8"));
		}
		Thread.sleep(5);
		new CSCFolderTask().removeMembersByPath(fixture.root.getPath() + File.separator, "root--StorageAging", 1);
		assertEquals(0, logsConf.list((dir, name) -> name.startsWith("storageLog_")).length);
	}
}
