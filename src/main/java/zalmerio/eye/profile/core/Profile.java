/*
 * An asset group of type "profile" whose contents are a ProfileData; both constructors pass
 * straight to BasicAssetGroup.
 */
package zalmerio.eye.profile.core;

import zalmerio.common.assets.BasicAssetGroup;
import zalmerio.common.assets.config.AssetMetadata;

public class Profile extends BasicAssetGroup<ProfileData> {

    public static String ASSET_TYPE = "profile";

    private static final long serialVersionUID = 4196738269966676015L;

    public Profile() {
        super();
    }

    public Profile(AssetMetadata meta, ProfileData data) {
        super(meta, data);
    }

}
