/*
 * Writes an AssetRef as just its id string, dropping any loaded asset, which matches the string
 * form the deserializer turns back into an unloaded reference.
 */
package zalmerio.common.assets;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class AssetRefSerializer extends StdSerializer<AssetRef<?>> {

	public AssetRefSerializer() {
		super(AssetRef.class, false);
	}

	@Override
	public void serialize(AssetRef<?> assetRef, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeString(assetRef.getId());
	}
}
