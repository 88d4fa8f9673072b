/*
 * Creates assets of type A, either with no input or from an InputStream.
 */
package zalmerio.common.assets.definition;

import java.io.InputStream;

import zalmerio.common.assets.Asset;

public interface AssetFactory<A extends Asset<?>> {

    A createAsset() throws Exception;

    A createAsset(InputStream creatorItem) throws Exception;
}
