package zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;

/** A token filter made by its class key from its settings element, as settings objects are. */
public class ZalmerioTokenFilterTest {

	@Test
	public void patternFilterIsMadeFromItsSettingsElement() throws Exception {
		Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(("<TokenFilter id=\"words\" pattern=\"[a-z]+\" "
				+ "classKey=\"" + ZalmerioPatternTokenFilter.class.getName() + "\"/>").getBytes())).getDocumentElement();
		ZalmerioTokenFilter filter = (ZalmerioTokenFilter) Configurator.createInstance(elem);
		filter.setConfiguration(elem);
		assertEquals("words", filter.getId());
		assertFalse(filter.incrementToken());
	}
}
