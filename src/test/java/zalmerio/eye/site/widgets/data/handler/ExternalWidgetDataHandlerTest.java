package zalmerio.eye.site.widgets.data.handler;

import static org.junit.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.text.WidgetsViewUIInputDataText;

/**
 * The gadget's JSON body keeps the dashboard input values and the transform function as they were
 * typed, inside its JSON strings and the single-quoted strings within them.
 */
public class ExternalWidgetDataHandlerTest {

	private static WidgetsViewUIInput textInput(String text) {
		WidgetsViewUIInputDataText data = new WidgetsViewUIInputDataText();
		data.setText(text);
		WidgetsViewUIInput input = new WidgetsViewUIInput();
		input.setData(data);
		return input;
	}

	@Test
	public void inputValuesAndTheTransformFunctionKeepTheirText() throws Exception {
		WidgetsViewUIInputs inputs = new WidgetsViewUIInputs();
		inputs.getUiInputs().put("user", textInput("CORP\\jsmith"));
		inputs.getUiInputs().put("name", textInput("O'Brien"));
		WidgetDataFilter filter = new WidgetDataFilter();
		filter.setUiInputs(inputs);
		WidgetDataRequest request = new WidgetDataRequest();
		request.setGadgetId("gadget");
		request.setDataFilter(filter);
		request.addParam("xplg_jsonBody", "{\"user\": \"user = '[XI: user]'\", \"name\": \"name = '[XI: name]'\", \"convert\": \"[CONVERTER_KEY]\"}");
		request.addParam("xplg_transfromFunction", "function(v) { return v.replace(/\\d+/g, \"#\"); }");

		ExternalWidgetDataHandler handler = new ExternalWidgetDataHandler();
		handler.createWidgetDataHandlerRequest(request);

		JSONObject body = (JSONObject) new JSONParser().parse(handler.jsonBody);
		assertEquals("user = 'CORP\\\\jsmith'", body.get("user"));
		assertEquals("name = 'O\\'Brien'", body.get("name"));
		assertEquals("function(v) { return v.replace(/\\d+/g, \"#\"); }", body.get("convert"));
	}
}
