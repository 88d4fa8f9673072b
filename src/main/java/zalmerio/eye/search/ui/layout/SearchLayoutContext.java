/*
 * Holds a layout plus a map of text replacements, and applies them to the widget JSON of a
 * StructureLayout. Each widget is turned into a JSON string, every key is replaced by its value as
 * plain text, and the text is parsed back into an ObjectNode that takes the widget's place in the
 * layout's map. Layouts of other types are left as they are.
 */
package zalmerio.eye.search.ui.layout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.commons.layout.pojo.StructureLayout;

public class SearchLayoutContext {

	/**
	 * A single static mapper shared by all instances.
	 */
	public static ObjectMapper objectMapper = new ObjectMapper();

	protected Layout layout;
	protected Map<String, String> propsForReplacement = new HashMap<>();

	public void addPropForReplacement(String key, String value) {
		propsForReplacement.put(key, value);
	}

	public void updateLayoutWithProps() {
		if (layout instanceof StructureLayout) {
			try {
				updateFromProperties(((StructureLayout) layout).getWidgets());
			} catch (IOException e) {
				// A JSON parse failure surfaces as an unchecked exception to the caller.
				throw new RuntimeException(e);
			}
		}
	}

	private void updateFromProperties(Map<String, ObjectNode> widgets) throws IOException {
		if (widgets != null) {
			for (Map.Entry<String, ObjectNode> widgetEntry : widgets.entrySet()) {
				String jsonString = widgetEntry.getValue().toString();
				for(Map.Entry<String, String> propEntry : propsForReplacement.entrySet()) {
					// Replacement works on the raw JSON text, so a key can match inside field
					// names as well as values, and the order follows HashMap iteration. For
					// example, key "{{x}}" with value "a" turns {"t":"{{x}}b"} into {"t":"ab"}.
					jsonString = jsonString.replace(propEntry.getKey(), propEntry.getValue());
				}
				// The replaced text must still parse as a JSON object; other JSON makes this cast
				// fail.
				widgetEntry.setValue((ObjectNode) objectMapper.readTree(jsonString));
			}
		}
	}

	public Layout getLayout() {
		return layout;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public Map<String, String> getPropsForReplacement() {
		return propsForReplacement;
	}

	public void setPropsForReplacement(Map<String, String> propsForReplacement) {
		this.propsForReplacement = propsForReplacement;
	}
}
