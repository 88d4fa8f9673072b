package zalmerio.common.assets;

import zalmerio.eye.util.StringUtil;

/**
 * Extracts the asset type from an asset id
 * 
 *
 */
public class AssetIdParser {

	public static AssetIdParser DEFAULT_PARSER = new AssetIdParser();

	/**
	 * Parses to id into its type, keeping the full id
	 * @param generatedId
	 * @return
	 */
	public AssetIdParseResponse parse(String generatedId)
	{
		if(StringUtil.isNotEmpty(generatedId) == true)
		{
			// Splits on the first separator, so a type containing "--" would be cut short.
			int index = generatedId.indexOf(AssetIdBuilder.ID_SEPARATOR);
			String type = AssetIdBuilder.NO_TYPE;
			String id = generatedId;
			
			
			if(index > -1)
			{
				type  = generatedId.substring(0, index);
				// The returned id is always the full input, type prefix included, not just the
				// part after the separator.
				id = generatedId;
			}
			
			return new AssetIdParseResponse(type, id);
		}
		
		// Callers must handle null for a null or empty id.
		return null;
	}
	
	/**
	 * A representation of the parse response, with the type and id
	 *
	 */
	public record AssetIdParseResponse(String type, String id) { }
}
