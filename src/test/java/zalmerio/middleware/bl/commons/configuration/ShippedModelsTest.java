package zalmerio.middleware.bl.commons.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.manager.administration.Tasks.executers.TaskHelperViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountFormSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.executers.AccountsViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.datasynctasks.DataSyncTasksHandler;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.DataSyncTaskResult;

/**
 * The shipped models (conf/ui/models/modelsUI.json) make the table views of accounts and tasks: two
 * accounts and two tasks saved as their screens save them come back as rows of the views the resources build.
 */
public class ShippedModelsTest {

	private static Path root;

	@BeforeClass
	public static void siteRoot() throws Exception {
		root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	/** as a resource runs a list: a request of a user context without a user (security off) and the view it names */
	private static TableView table(ListViewBEExecuter executer, String model) throws Exception {
		UserData userData = new UserData();
		userData.setUserContext(new UserContext());
		BERequest request = new BERequest();
		request.setUserData(userData);
		executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation("table", new ViewRepresentationInitRequest(model)));
		executer.init(request);
		return (TableView) executer.execute();
	}

	private static List<String> firstCells(TableView view) {
		List<String> names = new ArrayList<String>();
		for (ZalmerioView row : view.getData()) {
			names.add(String.valueOf(((TableRow) row).getCells().get(0).getValue()));
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void accountsAndTasksAreRowsOfTheirTables() throws Exception {
		for (int i = 1; i <= 2; i++) {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("name", "events db " + i);
			values.put("dbType", "hsql");
			values.put("driverName", "org.hsqldb.jdbcDriver");
			values.put("connectionString", "jdbc:hsqldb:mem:models" + i);
			values.put("username", "sa");
			values.put("password", "");
			AccountFormSaveBEExecuter save = new AccountFormSaveBEExecuter();
			save.setSourceType("db");
			save.setGroupType("hsql");
			save.init(new BERequest());
			save.setValues(values);
			save.execute();

			DataSyncTaskResult task = new DataSyncTaskResult();
			task.setName("sync task " + i);
			task.setTaskId("sync" + i);
			task.setConfFilePath(Files.writeString(root.resolve("sync" + i + ".xml"), "<SyncLogs/>").toString());
			task.setScheduler(new SchedulerComponent());
			new DataSyncTasksHandler().saveDataSyncTask(task, new UserContext());
		}

		AccountsViewBEExecuter accounts = new AccountsViewBEExecuter();
		accounts.setExcludeListeners(true);
		accounts.setDetailed(true);
		TableView accountsView = table(accounts, "Accounts");
		assertEquals("name", accountsView.getHeaders()[0].getFieldName());
		assertEquals(List.of("events db 1", "events db 2"), firstCells(accountsView));
		// the view's "new account" group is the code's: one action per shipped account form
		List<String> newAccountTypes = new ArrayList<String>();
		for (Action action : ActionHelper.getActionGroupByDisplayName(accountsView.getTableActionResponses(), "New account").getActions()) {
			newAccountTypes.add(action.getActionType());
		}
		assertTrue(newAccountTypes.toString(), newAccountTypes.contains("ssh") && newAccountTypes.contains("s3"));

		TableView tasksView = table(new TaskHelperViewBEExecuter(), "taskAppTag");
		assertEquals(List.of("sync task 1", "sync task 2"), firstCells(tasksView));
		assertTrue(((TableRow) tasksView.getData().get(0)).getId().startsWith("sync"));
	}
}
