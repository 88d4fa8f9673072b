package zalmerio.eye.data.transform;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

/** Export to CSV: the export flow's CSV transformer quotes every cell, doubles inner quotes and marks missing cells. */
public class CSVTransformerTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void tableModelIsWrittenAsQuotedCsv() {
		DelimitedTextTransformer csv = (DelimitedTextTransformer) TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV);

		GridTableModel model = new GridTableModel();
		model.setColumns(new GridColumn[] { GridTableHelper.createGridColumn(1, "status", -1), GridTableHelper.createGridColumn(1, "message", -1) });
		GridValue[][] data = new GridValue[2][2];
		data[0][0] = new GridValue("404");
		data[0][1] = new GridValue("say \"hi\", then go");
		data[1][0] = new GridValue("500");
		model.setData(data);

		StringWriter header = new StringWriter();
		csv.writeHeaderToFile(new PrintWriter(header), model);
		assertEquals("\"status\",\"message\"", header.toString().trim());

		List lines = csv.transformModel(model);
		assertEquals(2, lines.size());
		assertEquals("\"404\",\"say \"\"hi\"\", then go\"", lines.get(0));
		assertEquals("\"500\",\"" + csv.getEmptyValue() + "\"", lines.get(1));
	}

	@Test
	public void jsonExportOfATableIsValidJson() throws Exception {
		JSONTransformer json = (JSONTransformer) TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_JSON);
		StringWriter file = new StringWriter();
		json.writeHeaderToFile(new PrintWriter(file), new GridTableModel());
		json.writeFooterToFile(new PrintWriter(file));
		assertEquals(0, new ObjectMapper().readTree(file.toString()).get("events").size());
	}
}
