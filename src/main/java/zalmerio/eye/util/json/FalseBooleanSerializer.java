package zalmerio.eye.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a Boolean as a JSON boolean and counts false as empty, so that with NON_EMPTY inclusion
 * only the flags that are true are written.
 */
public class FalseBooleanSerializer extends StdSerializer<Boolean> {

	private static final long serialVersionUID = 1L;

	public FalseBooleanSerializer() {
		super(Boolean.class);
	}

	@Override
	public void serialize(Boolean value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeBoolean(value.booleanValue());
	}

	@Override
	public boolean isEmpty(SerializerProvider provider, Boolean value) {
		return value == null || !value.booleanValue();
	}
}
