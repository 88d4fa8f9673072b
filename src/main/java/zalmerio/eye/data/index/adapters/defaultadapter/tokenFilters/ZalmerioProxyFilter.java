/*
 * Extends the configurable base filter. incrementToken returns false on every call, so a consumer
 * reading through this filter receives no tokens.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import java.io.IOException;
import java.util.HashSet;

import org.apache.lucene.analysis.TokenStream;

public class ZalmerioProxyFilter extends ZalmerioTokenFilter {

	HashSet terms = new HashSet();

	public ZalmerioProxyFilter() {
		super();
	}

	public ZalmerioProxyFilter(TokenStream in) {
		super(in);
	}

	public boolean incrementToken() throws IOException {

		return false;

	} // incrementToken
}
