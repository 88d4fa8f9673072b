package zalmerio.eye.admin.converters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlZalmerioConverterTest {

	@Test
	public void basicPartIsCutAtItsComma() {
		SqlZalmerioConverter converter = new SqlZalmerioConverter();
		converter.setData("name=Host,LAB,select hostname from hosts where ip='[1]'");
		assertEquals("LAB", converter.getAccount());
		assertEquals("select hostname from hosts where ip='[1]'", converter.getSql());
	}
}
