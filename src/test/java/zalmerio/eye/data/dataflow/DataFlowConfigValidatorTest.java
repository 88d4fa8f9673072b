package zalmerio.eye.data.dataflow;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyStatus;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.dataflow.builder.DataFlowBuilder;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.dataflow.util.RecordDataFlowEventMeta;
import zalmerio.eye.data.forwarders.LogRecordDataMessage;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.Configurator;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowValidationResponse;

/** Data-flow pipelines: a flow naming a component the data-flow manager does not know is refused at that component;
 *  a saved flow of a filter, a transformer and the record mask runs over records (components of the shipped componentsToLoad.json). */
public class DataFlowConfigValidatorTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
		// the shipped settings the run reads: the general ones (dataflow.enabled) and the data flow's components and senders
		ShippedSettings.copy(Paths.get(System.getProperty(Configuration.ROOT_PATH_PROPERTY)), "conf/general",
				"conf/resources/administration/dataFlow/configuration");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void unknownComponentIsASyntaxErrorAtItsPosition() {
		JSONObject component = new JSONObject();
		component.put(DataFlowComponentConsts.NAME_KEY, "noSuchFilter");
		component.put(DataFlowComponentConsts.TYPE_KEY, "filter");
		DataFlowConfig flow = new DataFlowConfig();
		flow.setId("flow1");
		flow.setDataFlowComponentConfigs(Arrays.asList(component));

		DataFlowValidationResponse response = new DataFlowConfigValidator().validateOneConfig(flow);
		assertEquals(DataFlowValidationResponse.SYNTAX, response.getErrorType());
		assertEquals("There is no component with name: noSuchFilter", response.getDataFlowError());
		assertEquals(0, response.getErrorIndexStart());
		assertEquals(component.toJSONString().length(), response.getErrorIndexEnd());

		flow.setDataFlowComponentConfigs(null);
		response = new DataFlowConfigValidator().validateOneConfig(flow);
		assertEquals(DataFlowValidationResponse.SYNTAX, response.getErrorType());
		assertEquals("No components were provided", response.getDataFlowError());
	}

	/** a log of three columns whose pattern masks the card number of its text column */
	private static LogBrowsingManager maskedLog() throws Exception {
		String xml = "<DataBrowsingManager classKey=\"zalmerio.eye.LogBrowsingManager\" id=\"log1\" name=\"log1\">"
				+ "<DataBuilder classKey=\"zalmerio.eye.data.linear.DefaultLinearDataBuilder\">"
				+ "<RecordsBuilder classKey=\"zalmerio.eye.data.linear.LinearRecordsBuilder\">"
				+ "<RecordBuilder classKey=\"zalmerio.eye.data.log.LogRecordBuilder\"><MultiPatternsParser>"
				+ "<PatternsParser id=\"pattern_0\" zalmerioPattern=\"{string:Level} {string:Host} {string:Text}\">"
				+ "<SubPatternParser classKey=\"subPatternParser\" isMultiEntries=\"true\"><Pattern>{0} {1} {2}</Pattern></SubPatternParser>"
				+ "<DataPatternTransformer classKey=\"zalmerio.eye.data.util.transformers.MaskerDataTransformer\" colIndex=\"2\" regexp=\"card=[XPLG_PARAM(\\d+)]\"/>"
				+ "</PatternsParser></MultiPatternsParser>"
				+ "<DataSource classKey=\"LogMultiFileDataSource\"><NameExpression dir=\"" + System.getProperty(Configuration.ROOT_PATH_PROPERTY)
				+ "\"><Pattern ZalmerioPattern=\"log1.log\">log1.log</Pattern></NameExpression></DataSource>"
				+ "</RecordBuilder></RecordsBuilder></DataBuilder>"
				+ "<RecordMask><Column name=\"Level\" type=\"string\"/><Column name=\"Host\" type=\"string\"/><Column name=\"Text\" type=\"string\"/></RecordMask>"
				+ "<CustomizationManager><Column physical=\"0\" virtual=\"0\"/><Column physical=\"1\" virtual=\"1\"/><Column physical=\"2\" virtual=\"2\"/></CustomizationManager>"
				+ "<FilterManager/></DataBrowsingManager>";
		Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		LogBrowsingManager lbm = (LogBrowsingManager) Configurator.createInstance(elem);
		lbm.setConfiguration(elem, new LbmRequest());
		return lbm;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void savedFlowOfAFilterATransformerAndTheMaskRunsOverTwoRecords() throws Exception {
		// the flow as data-flow/update-data-flows keeps it for the forwarder it is saved with
		DataFlowConfig flow = new DataFlowConfig();
		flow.setId("flow1");
		flow.setDataFlowComponentConfigs((List<JSONObject>) new JSONParser().parse("[{\"name\":\"sourceId\",\"type\":\"filter\",\"ids\":\"allData\"},"
				+ "{\"name\":\"query\",\"type\":\"filter\",\"query\":\"error\"},"
				+ "{\"name\":\"replace\",\"type\":\"transform\",\"replace\":\"host[0-9]+\",\"with\":\"host*\"},"
				+ "{\"name\":\"recordMask\",\"type\":\"transform\",\"maskingType\":\"applyMasking\"}]"));
		assertEquals(null, new DataFlowConfigValidator().validateOneConfig(flow).getErrorType());
		DataFlow dataFlow = DataFlowBuilder.builder().config(flow).build();

		// as the data-flow writer hands it collected records, behind the forwarding job's licence check
		LogBrowsingManager lbm = maskedLog();
		RecordDataFlowEventMeta recordMeta = new RecordDataFlowEventMeta();
		recordMeta.setLbm(lbm);
		recordMeta.setRecordMask(lbm.getRecordMask());
		recordMeta.setCustomizationMgr(lbm.getCustomizationManager());
		JSONObject eventMeta = DataFlowUtil.createDataFlowMeta("log1", recordMeta);
		DataFlowContext context = DataFlowUtil.createDataFlowContext();

		String[] lines = { "error host12 card=1234", "info host13 card=5678" };
		DataFlowApplyResponse[] responses = new DataFlowApplyResponse[2];
		for (int i = 0; i < lines.length; i++) {
			LogRecordDataMessage message = new LogRecordDataMessage(new LogRecord(lines[i].split(" ")));
			message.setMessage(lines[i]);
			responses[i] = dataFlow.apply(DataFlowUtil.createApplyRequest(DataFlowUtil.createDataFlowEvent(message, eventMeta, recordMeta), context));
		}

		assertEquals(DataFlowApplyStatus.Continue, responses[0].getApplyStatus());
		assertEquals("error host* card=*******", responses[0].getEvent().getResult());
		assertEquals("card=*******", ((JSONObject) responses[0].getEvent().getData().get("eventData")).get("Text"));
		assertEquals(DataFlowApplyStatus.Filtered, responses[1].getApplyStatus());
	}

	/** a flow that takes all data and the output of a second flow, which takes the first one's output: the build ends */
	@SuppressWarnings("unchecked")
	@Test(timeout = 60000)
	public void twoFlowsThatFeedEachOtherBuildAndRunARecord() throws Exception {
		DataFlowConfig first = new DataFlowConfig();
		first.setId("flow1");
		first.setDataFlowComponentConfigs((List<JSONObject>) new JSONParser().parse("[{\"name\":\"sourceId\",\"type\":\"filter\",\"ids\":\"allData,flow2\"},"
				+ "{\"name\":\"query\",\"type\":\"filter\",\"query\":\"error\"}]"));
		DataFlowConfig second = new DataFlowConfig();
		second.setId("flow2");
		second.setDataFlowComponentConfigs((List<JSONObject>) new JSONParser().parse("[{\"name\":\"sourceId\",\"type\":\"filter\",\"ids\":\"flow1\"},"
				+ "{\"name\":\"replace\",\"type\":\"transform\",\"replace\":\"host[0-9]+\",\"with\":\"host*\"}]"));
		DataFlow dataFlow = DataFlowBuilder.builder().config(first).config(second).build();

		LogBrowsingManager lbm = maskedLog();
		RecordDataFlowEventMeta recordMeta = new RecordDataFlowEventMeta();
		recordMeta.setLbm(lbm);
		recordMeta.setRecordMask(lbm.getRecordMask());
		recordMeta.setCustomizationMgr(lbm.getCustomizationManager());
		JSONObject eventMeta = DataFlowUtil.createDataFlowMeta("log1", recordMeta);
		LogRecordDataMessage message = new LogRecordDataMessage(new LogRecord("error host12 card=1234".split(" ")));
		message.setMessage("error host12 card=1234");
		DataFlowApplyResponse response = dataFlow.apply(DataFlowUtil.createApplyRequest(
				DataFlowUtil.createDataFlowEvent(message, eventMeta, recordMeta), DataFlowUtil.createDataFlowContext()));

		assertEquals(DataFlowApplyStatus.Continue, response.getApplyStatus());
		assertEquals("error host* card=1234", response.getEvent().getResult());
	}
}
