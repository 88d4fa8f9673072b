package zalmerio.eye.data.dataflow;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowValidationResponse;

/** Data-flow pipelines: a flow naming a component the data-flow manager does not know is refused at that component. */
public class DataFlowConfigValidatorTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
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
}
