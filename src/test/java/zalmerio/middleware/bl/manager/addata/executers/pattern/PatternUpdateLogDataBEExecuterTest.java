package zalmerio.middleware.bl.manager.addata.executers.pattern;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.addata.executers.SelectLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.UpdateLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;
import zalmerio.middleware.bl.manager.addata.logparams.simple.FileFiltersAdvancedSettings;
import zalmerio.middleware.bl.manager.addata.pojo.enums.FileSizeOperation;

/**
 * Add a log: the add-data steps of one session (select-log, update-log with the file,
 * update-patterns with the pattern the user typed, patterns-view) keep the typed pattern; a
 * pattern that does not parse comes back with its error and changes nothing. A file location in a
 * folder per source keeps its folder and name, and a saved file size filter comes back unchanged
 * when the log is edited.
 */
public class PatternUpdateLogDataBEExecuterTest {

	private final BERequest request = new BERequest();

	private Object run(BEExecuter executer) throws Exception {
		executer.init(request);
		return executer.execute();
	}

	private List<PatternFieldsView> updatePatterns(String pattern) throws Exception {
		PatternFieldsView typed = new PatternFieldsView();
		typed.setZalmerioPattern(pattern);
		PatternsViewUpdater updater = new PatternsViewUpdater();
		updater.setPatterns(Collections.singletonList(typed));
		PatternUpdateLogDataBEExecuter executer = new PatternUpdateLogDataBEExecuter();
		executer.setUpdater(updater);
		Object answer = run(executer);
		return (answer instanceof PatternsView ? (PatternsView) answer : ((AddLogPatternView) answer).getPatternsView()).getPatterns();
	}

	@Test
	public void typedPatternIsKeptForTheLog() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("PatternUpdateLogDataBEExecuterTest-root");
		request.setUserData(new UserData());
		SelectLogDataBEExecuter select = new SelectLogDataBEExecuter();
		select.setSourceType("simple");
		run(select);
		UpdateLogDataBEExecuter update = new UpdateLogDataBEExecuter();
		update.setUpdateParams(new ObjectMapper().readValue("{\"logSourceType\":\"simple\",\"basicLogParams\":{\"logName\":\"applog\"},"
				+ "\"addFileLogParams\":{\"filesLocations\":[{\"path\":\"" + new File(logs.root, "testlogs/app.log").getPath().replace("\\", "/")
				+ "\"}]}}", AddLogParams.class));
		run(update);

		assertEquals(TwoLogsFixture.APP_PATTERN, updatePatterns(TwoLogsFixture.APP_PATTERN).get(0).getZalmerioPattern());
		PatternFieldsView bad = updatePatterns("{date:Date,yyyy-MM-dd HH:mm:ss,SSS} {nosuch:Level}").get(0);
		assertEquals("Illegal field type - nosuch", bad.getPatternError());

		PatternFieldsView shown = ((AddLogPatternView) run(new PatternViewLogDataBEExecuter())).getPatternsView().getPatterns().get(0);
		assertEquals(TwoLogsFixture.APP_PATTERN, shown.getZalmerioPattern());
		assertEquals(5, shown.getFields().stream().filter(f -> f.getTableColumnIndex() >= 0).count());
	}

	private static SimpleLogBrowserBuilder newBuilder() throws Exception {
		return (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("SIMPLE_LOG_TYPE");
	}

	@Test
	public void fileInAFolderPerSourceKeepsItsFolderAndName() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("PatternUpdateLogDataBEExecuterTest-folders");
		String folder = new File(logs.root, "testlogs").getPath().replace("\\", "/") + "/{string,sourcePattern=(.*)}/";
		SimpleLogBrowserBuilder builder = newBuilder();
		new ObjectMapper().readValue("{\"logSourceType\":\"simple\",\"basicLogParams\":{\"logName\":\"hostlogs\"},"
				+ "\"addFileLogParams\":{\"filesLocations\":[{\"path\":\"" + folder + "app.log\"}]}}", AddLogParams.class).updateBuilder(builder);

		NameExpression location = (NameExpression) builder.getNameExprList().get(0);
		assertEquals(folder, location.getDirectory());
		assertEquals("app.log", location.getZalmerioNamePatternsStr());
	}

	@Test
	public void savedFileSizeOperationIsShownAgainWhenTheLogIsEdited() throws Exception {
		TwoLogsFixture.create("PatternUpdateLogDataBEExecuterTest-filters");
		FileFiltersAdvancedSettings typed = new FileFiltersAdvancedSettings();
		typed.setFileSizeOperation(FileSizeOperation.SMALLER_THAN);
		typed.setBytes(1024L);
		SimpleLogBrowserBuilder saved = newBuilder();
		typed.updateBuilder(saved);

		// A log opened for editing brings back only its stored file filter configuration.
		SimpleLogBrowserBuilder edited = newBuilder();
		edited.setFileFilterConfiguration(saved.getFileFilterConfiguration());
		FileFiltersAdvancedSettings shown = new FileFiltersAdvancedSettings();
		shown.updateFromBuilder(edited);
		assertEquals(FileSizeOperation.SMALLER_THAN, shown.getFileSizeOperation());
		assertEquals(Long.valueOf(1024L), shown.getBytes());
	}
}
