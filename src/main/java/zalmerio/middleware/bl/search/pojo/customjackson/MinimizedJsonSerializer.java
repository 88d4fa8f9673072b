package zalmerio.middleware.bl.search.pojo.customjackson;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * Writes a value in minimized form: null and empty values (empty strings, collections, maps and
 * arrays) are left out at every level of the value, whatever the inclusion of the enclosing
 * object.
 */
public class MinimizedJsonSerializer extends StdSerializer<Object> {

	private static final long serialVersionUID = 1L;

	private static final ObjectMapper MINIMIZED_MAPPER = new ObjectMapper()
			.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	public MinimizedJsonSerializer() {
		super(Object.class);
	}

	@Override
	public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		JsonNode node = MINIMIZED_MAPPER.valueToTree(value);
		gen.writeTree(node);
	}
}
