package zalmerio.eye.jobs.builders.widgets;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;

/**
 * A task of an online dashboard whose inputs have no value builds the online job, not the offline
 * generation group.
 */
public class ZalmeRioExportWidgetsViewJobBuilderTest {

	@Test
	public void inputsWithoutValueKeepTheOnlineJob() throws Exception {
		TwoLogsFixture.copySettings(new File("target", "ZalmeRioExportWidgetsViewJobBuilderTest-root").getAbsoluteFile());
		WidgetsView view = new WidgetsView();
		view.getWidgetsInfo().setId("v1");
		WidgetsViewTask task = new WidgetsViewTask();
		JSONArray inputs = new JSONArray();
		JSONObject input = new JSONObject();
		input.put("key", "host");
		inputs.add(input);
		task.setInputsArr(inputs);
		view.getDefaultWidgetsViewTasks(true).addWidgetsViewTask(task);
		ZalmeRioExportWidgetsViewJobBuilder builder = new ZalmeRioExportWidgetsViewJobBuilder();
		builder.setViewId("v1");
		builder.setView(view);

		assertEquals("widget_v1_0", builder.createZalmeRioQueueJob().getJobKey());
	}
}
