package zalmerio.middleware.bl.manager.addata.executers.pattern;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.addata.executers.SelectLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.UpdateLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

/**
 * Add a log: the add-data steps of one session (select-log, update-log with the file,
 * update-patterns with the pattern the user typed, patterns-view) keep the typed pattern; a
 * pattern that does not parse comes back with its error and changes nothing.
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
}
