package zalmerio.common.assets;

import zalmerio.eye.util.StringUtil;

public class OldAssetIdParser {

    public static OldAssetIdParser DEFAULT_PARSER = new OldAssetIdParser();

    /**
     * Returns null for a null or empty id; otherwise splits at the first "--", so "a--b--c" gives
     * type "a" and basicId "b--c".
     */
    public AssetIdParseResponse parse(String generatedId) {
        if (StringUtil.isNotEmpty(generatedId)) {
            int index = generatedId.indexOf("--");

            String type = AssetIdBuilder.NO_TYPE;
            String id = generatedId;
            String basicId = id;

            // Without a separator the type stays the no-type marker and basicId equals the full
            // id.
            if (index > -1) {
                type = generatedId.substring(0, index);
                basicId = generatedId.substring(index + "--".length());
                id = generatedId;
            }

            return new AssetIdParseResponse(
                    type,
                    id,
                    basicId
            );
        }
        return null;
    }

    /**
     * @param type    the part before the "--" separator, or the no-type marker
     * @param id      the full generated id
     * @param basicId the id without the type prefix
     */
    public record AssetIdParseResponse(
        String type,
        String id,
        String basicId
    ) {
    }

}
