/*
 * Creates GetMetaParams whose only set field is a config wrapper carrying the given search id,
 * built by the inherited helper.
 */
package zalmerio.middleware.bl.search.executers.util;

import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class GetMetaParamsBuilder extends SearchExecuterUtil {

	public static GetMetaParams buildGetMetaParams(String searchId) {

		GetMetaParams metaParams = new GetMetaParams();
		metaParams.setConfig(buildSearchConfigWrapper(searchId));

		return metaParams;
	}

}
