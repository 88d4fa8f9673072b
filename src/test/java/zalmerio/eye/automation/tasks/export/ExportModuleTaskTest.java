package zalmerio.eye.automation.tasks.export;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.pack.PackingUnitIdsMaps;

/** An export task brought in with a package refers to the package's new log and folder ids. */
public class ExportModuleTaskTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void theLogsToExportTakeTheirNewIds() {
		ExportModuleFlow flow = new ExportModuleFlow();
		flow.getLogsToExp().put("log1", "log1");
		flow.getModsToExp().put("mod1", "mod1");
		PackingUnitIdsMaps ids = new PackingUnitIdsMaps();
		ids.getLogIdsMapping().put("log1", "log7");
		ids.getModulesIdsMapping().put("mod1", "mod7");
		ExportModuleTask task = new ExportModuleTask();
		task.setExportFlow(flow);

		task.updateTasks(ids);
		assertEquals("log7", flow.getLogsToExp().get("log1"));
		assertEquals("mod7", flow.getModsToExp().get("mod1"));
	}
}
