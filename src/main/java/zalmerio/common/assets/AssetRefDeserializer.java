/*
 * Reads an AssetRef from JSON; a string or embedded value becomes an unloaded reference holding
 * that id, so no asset lookup happens during parsing.
 */
package zalmerio.common.assets;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class AssetRefDeserializer extends StdDeserializer<AssetRef<?>> {

	public AssetRefDeserializer() {
		super(AssetRef.class);
	}

	@Override
	public AssetRef<?> deserialize(JsonParser p, DeserializationContext deserializationContext) throws IOException {
		if (p.currentToken() == JsonToken.VALUE_STRING || p.currentToken() == JsonToken.VALUE_EMBEDDED_OBJECT) {
			String id = p.getValueAsString();
			return new AssetRef<>(id);
		}

		// Any other token is handed to the parser's ObjectMapper, which reads it as the type
		// Jackson gives for the current property.
		ObjectMapper mapper = (ObjectMapper) p.getCodec();
		JavaType javaType = deserializationContext.getContextualType();
		return mapper.readValue(p, javaType);
	}

}
