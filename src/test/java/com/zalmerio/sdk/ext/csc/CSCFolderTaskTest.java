package com.zalmerio.sdk.ext.csc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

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
}
