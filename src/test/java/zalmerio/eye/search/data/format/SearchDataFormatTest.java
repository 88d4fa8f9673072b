package zalmerio.eye.search.data.format;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

/**
 * Column formats of the query language, on values as a search returns them.
 */
public class SearchDataFormatTest {

	@Test
	public void listWithNullEntriesIsJoinedSortedWithoutThem() throws Exception {
		ListSearchDataFormat format = new ListSearchDataFormat("(;)");
		format.init();
		assertEquals("alpha;beta", format.format(Arrays.asList("beta", null, "alpha"), null));
	}

	@Test
	public void userAgentVersionIsTheBrowserVersion() throws Exception {
		UserAgentFormat format = new UserAgentFormat("(version)");
		format.init();
		assertEquals("Chrome/120.0.0.0", format.format("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
				+ " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36", null));
	}

	@Test
	public void regexpFormatGivesTheParameterNotTheWholeMatch() throws Exception {
		SearchDataRegExpFormat format = new SearchDataRegExpFormat("(user=[XPLG_PARAM])");
		format.init();
		assertEquals("bob", format.format("login user=bob", null));
	}

	@Test
	public void regexpFormatTakesAParameterThatEndsWithAnEndAnchor() throws Exception {
		SearchDataRegExpFormat format = new SearchDataRegExpFormat("(user=[XPLG_PARAM(\\w+$)])");
		format.init();
		assertEquals("bob", format.format("login user=bob", null));
	}

	@Test
	public void formatOnAClonedTableShowsInTheCloneOnly() throws Exception {
		SearchResultTableDataModel table = new SearchResultTableDataModel();
		SearchDataModelTableMeta meta = new SearchDataModelTableMeta();
		meta.setColumns(new SearchDataMetaColumnInfo[] { new SearchDataMetaColumnInfo("size", "number", (String) null) });
		table.setMeta(meta);
		SearchResultTableDataRow row = new SearchResultTableDataRow();
		row.setData(new Object[] { 2048L });
		table.addRow(row);
		SearchResultTableDataModel clone = (SearchResultTableDataModel) table.clone();
		SearchComputationColumnInfo column = new SearchComputationColumnInfo();
		column.parseColumnInfo("size", null);
		column.setDisplayFormat("bytes format (KB)");
		clone.setFormatColumns(new SearchComputationColumnInfo[] { column });
		clone.updateFormatColumns();
		assertEquals("2 KB", clone.getRowAt(0).getRealData()[0]);
		assertEquals(2048L, table.getRowAt(0).getRealData()[0]);
	}
}
