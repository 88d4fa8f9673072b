/*
 * Adapts a RecordsMaskTableModel of log records to the HTML table model by placing up to four
 * extra columns ahead of the records' own columns: icons and links, a similar-record count, the
 * line number and a source-log link. update(lbm) works out which extra columns to show from the
 * browsing manager, the filter and the knowledge state, records the names and source ids of the
 * logs, rebuilds extraTypes and then resolves image paths under baseDirectory. Every table column
 * index is shifted down by extraTypes.length before it reaches the wrapped model. Font and
 * background colors are cached for the last row asked, and that cache is reset when the wrapped
 * model is replaced.
 */
package zalmerio.eye.logview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import omega.ui.html.table.data.OCellData;
import omega.ui.html.table.data.OImageCellData;
import omega.ui.html.table.data.OLinkedCellData;
import omega.ui.html.table.data.OMultiCellData;
import omega.ui.models.OTableModel;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowingDataReference;

public class LogEyeModel implements OTableModel
{
	/**
	 * Cell type codes; getCellType returns REGULAR_CELL_TYPE for every cell.
	 */
	public static final int DEFAULT_CELL_TYPE = 0;
	public static final int REGULAR_CELL_TYPE = 1;
	public static final int LINK_CELL_TYPE = 2;
	/**
	 * Codes stored in extraTypes and returned by getCellExtraType; the display order is fixed by
	 * updateExtraTypes (external, similar, line number, source), not by these values.
	 */
	public static final int EXTERNAL_TYPE = 0;
	public static final int LINE_NUMBER_TYPE = 1;
	public static final int SIMILAR_TYPE = 2;
	public static final int SOURCE_TYPE = 3;

	protected CustomizationManager cuman;
	protected RecordsMaskTableModel model;
	protected KnowledgeResponse knowledgeResponse;

	/**
	 * One-entry caches used by the two row-color getters; a row value of -1 means nothing is
	 * cached yet.
	 */
	protected String lastColor;
	protected String lastBackColor;
	protected int lastCell = -1;
	protected int lastRow = -1;
	protected int lastBackRow = -1;

	protected boolean showZoom;
	protected boolean showLineNumber;
	protected boolean showKnowledge;
	protected boolean showExternal;
	protected boolean showSimilar;
	protected boolean showSource;

	// types of the extra columns shown before the model's own columns, in display order
	protected int[] extraTypes = new int[0];

	protected boolean wrapHeader = false;
	protected String unparsedImg = null;
	protected String zoominImg = null;
	protected String knowledgeImg = null;
	/**
	 * logsIdsToName maps a log id to a display name and logsIdsToSource maps a log id to its
	 * source log id; update only adds to them and never clears them.
	 */
	protected HashMap logsIdsToName = new HashMap();
	protected HashMap logsIdsToSource = new HashMap();
	/**
	 * Id of the manager passed to the last update; the source column uses it for records that do
	 * not come from a merged log.
	 */
	protected String lbmId = null;
	protected String timeZoneId = null;
	String baseDirectory = "/logeye/";

	public LogEyeModel(String baseDirectory, CustomizationManager _cuman, RecordsMaskTableModel model)
	{
		this(baseDirectory, _cuman, model, null);
	}

	public LogEyeModel(String baseDirectory, CustomizationManager _cuman, RecordsMaskTableModel model, LinearBrowsingManager lbm)
	{
		this(baseDirectory, _cuman, model, lbm, null);
	}

	/**
	 * update(lbm) runs last because it reads model and knowledgeResponse to decide which columns
	 * to show; a null baseDirectory falls back to "/logeye/".
	 */
	public LogEyeModel(String baseDirectory, CustomizationManager _cuman, RecordsMaskTableModel model, LinearBrowsingManager lbm, KnowledgeResponse knowledgeResponse)
	{
		super();
		this.cuman = _cuman;
		this.model = model;
		this.knowledgeResponse = knowledgeResponse;
		if(baseDirectory == null)
		{
			baseDirectory = "/logeye/";
		}
		this.baseDirectory = baseDirectory;
		update(lbm);
	}

	public void update(LinearBrowsingManager lbm)
	{
		// The zoom link is offered only when the wrapped model applies a filter.
		this.showZoom = this.model != null && this.model.isUseFilter();
		this.showKnowledge = this.knowledgeResponse != null;
		// Line numbers are shown when there is no manager, or when the admin helper reports that
		// line numbers are kept up to date for this manager.
		this.showLineNumber = lbm == null || LogAdminHelper.isUpdateLinesNumber(lbm);
		this.showExternal = true;
		this.showSimilar = lbm != null && lbm.isConsolidation();
		this.showSource = false;
		lbmId = lbm != null?lbm.getId():null;
		// For a merged manager, every member log is registered by name and, if it has one, by
		// source id; the Source column turns on whenever the member array is non-null, even if no
		// member has a source.
		if(lbm != null && lbm instanceof MergedLogBrowserManager)
		{
			MergedLogBrowserManager mergeLbm = (MergedLogBrowserManager) lbm;
			LogBrowsingManager[] lbms = mergeLbm.getLogBrowsers();
			if(lbms != null)
			{
				for(int i = 0; i < lbms.length; i++)
				{
					logsIdsToName.put(lbms[i].getId(), lbms[i].getName());
					if(lbms[i].getSourceLogId() != null && lbms[i].getSourceLogId().length() > 0)
					{
						logsIdsToSource.put(lbms[i].getId(), lbms[i].getSourceLogId());
					}
				}
				showSource = true;
			}
		}
		else if(lbm != null && lbm.getSourceLogId() != null && lbm.getSourceLogId().length() > 0)
		{
			// For a single log with a source id, the Source column turns on only if the site
			// lookup finds the member; any exception from the lookup leaves showSource false.
			try
			{
				ModuleMember member = SiteManagment.getInstance().getModuleMember(lbm.getSourceLogId());
				if(member != null)
				{
					logsIdsToName.put(lbm.getSourceLogId(), member.getName());
					logsIdsToSource.put(lbm.getId(), lbm.getSourceLogId());
					showSource = true;
				}
			}
			catch(Exception e) {}
		}
		// The extra columns are rebuilt only after all show flags are set; initProperties then
		// resolves image paths against the current baseDirectory.
		updateExtraTypes();
		initProperties();
	}

	protected void initProperties()
	{
		// Each image path is baseDirectory followed by the file name configured in the UI
		// properties.
		Properties prop = Configuration.getInstance().getUIData();
		unparsedImg = baseDirectory + prop.getProperty("logview.unparsed.image");
		zoominImg = baseDirectory + prop.getProperty("logview.zoomin.image");
		knowledgeImg = baseDirectory + prop.getProperty("logview.knowledge.image");
	}

	/**
	 * Example: with only showExternal and showLineNumber true, the temp array is [0,-1,1,-1],
	 * count is 2 and extraTypes becomes [EXTERNAL_TYPE, LINE_NUMBER_TYPE]; -1 can mark a skipped
	 * slot because every type code is at least 0.
	 */
	protected void updateExtraTypes()
	{
		int[] tmpExtraTypes = new int[4];
		int count = 0;
		if(this.showExternal)
		{
			tmpExtraTypes[0] = EXTERNAL_TYPE;
			count++;
		}
		else
		{
			tmpExtraTypes[0] = -1;
		}
		if(this.showSimilar)
		{
			tmpExtraTypes[1] = SIMILAR_TYPE;
			count++;
		}
		else
		{
			tmpExtraTypes[1] = -1;
		}
		if(this.showLineNumber)
		{
			tmpExtraTypes[2] = LINE_NUMBER_TYPE;
			count++;
		}
		else
		{
			tmpExtraTypes[2] = -1;
		}
		if(this.showSource)
		{
			tmpExtraTypes[3] = SOURCE_TYPE;
			count++;
		}
		else
		{
			tmpExtraTypes[3] = -1;
		}
		this.extraTypes = new int[count];
		count = 0;
		for(int i = 0; i < tmpExtraTypes.length; i++)
		{
			if(tmpExtraTypes[i] >= 0)
			{
				this.extraTypes[count++] = tmpExtraTypes[i];
			}
		}
	}

	public String getColorForRecord(int row)
	{
		// Repeated calls for the same row, as happens when several cells of one row are rendered,
		// reuse the cached color and skip the customization lookup.
		if(this.lastRow == row)
		{
			return this.lastColor;
		}
		lastColor = cuman.getColorForRecord(model == null?null:model.getRowColumns(row));
		this.lastRow = row;
		return lastColor;
	}

	public String getBackgroundColorForRecord(int row)
	{
		if(this.lastBackRow == row)
		{
			return this.lastBackColor;
		}
		// With no wrapped model, the background is white.
		lastBackColor = model == null?"#FFFFFF":model.getBackgroundColorForRecord(row);
		this.lastBackRow = row;
		return lastBackColor;
	}

	/**
	 * Extra columns get an empty background. Data columns are shifted: with 2 extra columns, table
	 * column 3 maps to model column 1.
	 */
	public String getBackgroundColorForRecord(int row, int coulmn)
	{
		int index = coulmn;
		if(index < extraTypes.length)
		{
			return "";
		}
		else
		{
			index -= extraTypes.length;
		}
		return model == null?"#FFFFFF":model.getBackgroundColorForRecord(row, index);
	}

	public CustomizationManager getCustomizationManager()
	{
		return this.cuman;
	}

	public RecordsMaskTableModel getRecordsMaskTableModel()
	{
		return this.model;
	}

	public int getColumnCount()
	{
		// Depends on a non-null model; the count is the model's columns plus the extra columns.
		int result = model.getColumnCount();
		result += extraTypes.length;
		return result;
	}

	public String getColumnName(int columnIndex)
	{
		int index = columnIndex;
		// Among the extra columns, only the Source column has header text.
		if(index < extraTypes.length)
		{
			if(this.extraTypes[index] == SOURCE_TYPE)
			{
				return "Source";
			}
			return "";
		}
		else
		{
			index -= extraTypes.length;
		}
		return this.model == null?"":this.model.getColumnName(index);
	}

	public int getRowCount()
	{
		return model == null?0:model.getRowCount();
	}

	public zalmerio.eye.data.Record getRecordAt(int rowIndex)
	{
		return model == null?null:model.getRecordAt(rowIndex);
	}

	/**
	 * Extra columns are built according to their type; a data column wraps the model's display
	 * value in an OCellData, and rows of special types get a column span.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		// A row out of range returns null; a row with no record returns an empty string rather
		// than a cell.
		if(rowIndex < 0 || rowIndex >= getRowCount() || columnIndex - 2 >= getColumnCount())
		{
			return null;
		}
		LogRecord rec = model == null?null:(LogRecord) model.getRecordAt(rowIndex);
		if(rec == null)
		{
			return "";
		}
		int recLength = rec.getSize();
		int index = columnIndex;
		if(index < extraTypes.length)
		{
			int type = extraTypes[index];
			switch(type)
			{
				case SIMILAR_TYPE: {
					int count = rec.getSimilarSize();
					// The count includes the record itself: 2 similar records show "(3)", and zero
					// similar records show an empty cell.
					String sim = count <= 0?"":"(" + String.valueOf(count + 1) + ")";
					return new OCellData(sim);
				}
				case LINE_NUMBER_TYPE: {
					int line = rec.getLineNumber();
					// Stored line numbers are zero-based and shown one-based (0 shows "1"); a
					// negative number shows a single space.
					String str = line < 0?" ":String.valueOf(line + 1);
					return new OCellData(str);
				}
				case SOURCE_TYPE:
				{
					// The Source cell links to a zoom into the log the record came from; refId is
					// made unique per row, as in "source_7".
					String refId = "source_" + rowIndex;
					String refKey = rec.getKey();
					String externalkey = null;
					Properties prop = rec.getMetaDataProp();
					if(prop != null)
					{
						String key = prop.getProperty("sourceRef", null);
						if(key != null && key.length() > 0)
						{
							externalkey = key;
						}
					}
					OCellData cell = null;
					DataReference ref = rec.getDataReference();
					// For a merged record, the first underlying reference supplies the key and the
					// log id. The name used is, in order, the merge customization's virtual name,
					// the registered name, and then the raw log id.
					if(ref instanceof MultiLogBrowingDataReference)
					{
						MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) ref;
						DataReference r = multiRef.getDataReferenceAt(0);
						if(r != null)
						{
							refKey = r.getKey();
							String logId = multiRef.getIDAt(0);
							String name = null;
							if(refKey != null && logId != null)
							{
								if(cuman != null && cuman instanceof MergeCustomizationManager)
								{
									MergeCustomizationManager mcuman = (MergeCustomizationManager) cuman;
									HashMap logsIdToVirtualNames = mcuman.getLogsIdToVirtualNames();
									name = logsIdToVirtualNames != null && logsIdToVirtualNames.containsKey(logId)?(String) logsIdToVirtualNames.get(logId):null;
								}
								if(name == null || name.length() == 0)
								{
									name = (String) logsIdsToName.get(logId);
								}
								if(name == null)
								{
									name = logId;
								}
								// When the record carries a sourceRef and its log has a registered
								// source log, the link points at that source log and uses
								// sourceRef as the key.
								if(externalkey != null)
								{
									String id = (String) logsIdsToSource.get(logId);
									if(id != null && id.length() > 0)
									{
										logId = id;
										refKey = externalkey;
									}
								}
								cell = new OLinkedCellData("javascript:zoomInToNewLog('" + refId + "','" + logId + "');", name, "Log Zoom In", refId, refKey);
							}
						}
					}
					else if(lbmId != null && lbmId.length() > 0 && rec.getMetaDataProp() != null)
					{
						// For a non-merged record, a link is made only when the record has a
						// sourceRef and the current manager was registered with a source in
						// update; the name falls back to lbmId.
						String key = prop.getProperty("sourceRef", null);
						if(key != null && key.length() > 0)
						{
							refKey = key;
							String sourceId = (String) logsIdsToSource.get(lbmId);
							if(sourceId != null && sourceId.length() > 0)
							{
								String logId = sourceId;
								String name = (String) logsIdsToName.get(sourceId);
								if(name == null)
								{
									name = lbmId;
								}
								cell = new OLinkedCellData("javascript:zoomInToNewLog('" + refId + "','" + logId + "');", name, "Log Zoom In", refId, refKey);
							}
						}
					}
					// If no link could be built, the cell is empty.
					if(cell == null)
					{
						return new OCellData("");
					}
					return cell;
				}
				case EXTERNAL_TYPE:
				{
					return createExternalData(rec, rowIndex);
				}
			}
		}
		else
		{
			index -= extraTypes.length;
		}
		// Data column: index already has the extra columns subtracted.
		Object obj = this.model.getValueAt(rowIndex, index);
		OCellData result = new OCellData(obj == null?"":obj.toString());
		// For unparsed (type 2) or message rows whose real value is a String, the cell spans to
		// the date column or, for the last field, to the end. Example: recLength 5 and index 4
		// gives a span of getColumnCount()-4; index 1 with date column 3 gives a span of 2.
		if(rec.isSpecialType(2) || rec.isSpecialType(zalmerio.eye.data.Record.MESSAGE_SPECIAL_TYPE))
		{
			int dateColumnIndex = model.getDateColumnIndex();
			Object realValue = model.getRealValueAt(rowIndex, index);
			if(realValue instanceof String)
			{
				if(index < ( recLength - 1 ))
				{
					result.setColumnSpan(dateColumnIndex - index);
				}
				else if(index == ( recLength - 1 ))
				{
					result.setColumnSpan(this.model.getColumnCount() - index);
				}
			}
		}
		return result;
	}

	/**
	 * Stacks optional icons into one multi-cell: an unparsed marker, a zoom link and a knowledge
	 * icon; if none applies, the result holds no cells.
	 */
	protected OCellData createExternalData(LogRecord rec, int rowIndex)
	{
		ArrayList list = new ArrayList();
		if(rec.isSpecialType(2))
		{
			list.add(new OImageCellData(this.unparsedImg, "The following line is unfit with pattern"));
		}
		if(showZoom && !rec.isSpecialType(zalmerio.eye.data.Record.MESSAGE_SPECIAL_TYPE))
		{
			String refId = "ref_" + rowIndex;
			String refKey = rec.getKey();
			OLinkedCellData cell = null;
			// A merge customization that asks to zoom into a single log links to the first
			// underlying log; otherwise the generic zoomIn link keyed by refId is used.
			if(cuman instanceof MergeCustomizationManager)
			{
				boolean zoomInToSingleLog = ((MergeCustomizationManager) cuman).isZoomInToSingleLog();
				if(zoomInToSingleLog)
				{
					DataReference ref = rec.getDataReference();
					if(ref instanceof MultiLogBrowingDataReference)
					{
						MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) ref;
						DataReference r = multiRef.getDataReferenceAt(0);
						if(r != null)
						{
							refKey = r.getKey();
							String logId = multiRef.getIDAt(0);
							if(refKey != null && logId != null)
							{
								cell = new OLinkedCellData("javascript:zoomInToNewLog('" + refId + "','" + logId + "');", "", "Zoom In", refId, refKey);
							}
						}
					}
				}
			}
			if(cell == null)
			{
				cell = new OLinkedCellData("javascript:zoomIn('" + refId + "');", "", "Zoom In", refId, refKey);
			}
			cell.setImage(this.zoominImg);
			list.add(cell);
		}
		if(this.showKnowledge && this.knowledgeResponse != null && !rec.isSpecialType(zalmerio.eye.data.Record.MESSAGE_SPECIAL_TYPE))
		{
			// The knowledge icon appears only when the response has at least one result for this
			// row; its click and hover handlers are passed the row index.
			KnowledgeResponseData data = this.knowledgeResponse.getResultDataAt(rowIndex);
			if(data != null && data.getAllResponseData().length > 0)
			{
				OImageCellData cell = null;
				if(cell == null)
				{
					cell = new OImageCellData(this.knowledgeImg, "Show Knowledge");
					cell.setOnClick("javascript:showKnowledge(this," + rowIndex + ");");
					cell.setOnMouseOver("javascript:updateKnowledge(this," + rowIndex + ");");
				}
				list.add(cell);
			}
		}
		OMultiCellData result = new OMultiCellData((OCellData[]) list.toArray(new OCellData[list.size()]));
		return result;
	}

	public Object[] getRowColumns(int rowIndex)
	{
		return this.model == null?null:this.model.getRowColumns(rowIndex);
	}

	public void sortGreatFirst(int columnIndex)
	{
		// The column index is shifted by one only when showZoom is set, and the call is skipped
		// for negative columns or when there is no model.
		int index = this.showZoom?columnIndex - 1:columnIndex;
		if(model != null && columnIndex >= 0)
		{
			model.sortGreatFirst(index);
		}
	}

	public void sortGreatLast(int columnIndex)
	{
		int index = this.showZoom?columnIndex - 1:columnIndex;
		if(model != null && columnIndex >= 0)
		{
			model.sortGreatLast(index);
		}
	}

	/**
	 * The column index is passed through without removing the extra columns.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		if(model != null && columnIndex >= 0)
		{
			model.setValueAt(aValue, rowIndex, columnIndex);
		}
	}

	public int getCellType(int rowIndex, int columnIndex)
	{
		return REGULAR_CELL_TYPE;
	}

	public int getCellExtraType(int columnIndex)
	{
		// Data columns return -1.
		if(columnIndex < this.extraTypes.length)
		{
			return this.extraTypes[columnIndex];
		}
		return -1;
	}

	public int getCellExtraCount()
	{
		return this.extraTypes.length;
	}

	/**
	 * Swapping the model resets both color caches and recomputes the zoom flag and the extra
	 * columns; the other show flags keep their values from the last update.
	 */
	public void setRecordMaskModel(RecordsMaskTableModel model)
	{
		this.model = model;
		this.showZoom = model != null && model.isUseFilter();
		lastRow = -1;
		lastBackRow = -1;
		this.updateExtraTypes();
	}

	public void setCustomizationManager(CustomizationManager _cuman)
	{
		this.cuman = _cuman;
	}

	public String getBaseDirectory()
	{
		return baseDirectory;
	}

	/**
	 * Image paths are resolved again against the new directory.
	 */
	public void setBaseDirectory(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
		initProperties();
	}

	public boolean isWrapHeader()
	{
		return wrapHeader;
	}

	public void setWrapHeader(boolean wrapHeader)
	{
		this.wrapHeader = wrapHeader;
	}

	public KnowledgeResponse getKnowledgeResponse()
	{
		return this.knowledgeResponse;
	}

	/**
	 * showKnowledge is set only in update, so the knowledge icons follow a new response only after
	 * update runs.
	 */
	public void setKnowledgeResponse(KnowledgeResponse knowledgeResponse)
	{
		this.knowledgeResponse = knowledgeResponse;
	}

	public KnowledgeResponseData getKnowledgeData(int rowIndex)
	{
		KnowledgeResponse res = getKnowledgeResponse();
		if(res != null)
		{
			return res.getResultDataAt(rowIndex);
		}
		return null;
	}

	public String getTimeZoneId()
	{
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId)
	{
		// The zone is stored here and also passed to the current model, if there is one.
		this.timeZoneId = timeZoneId;
		if(model != null)
		{
			model.updateTimeZoneId(timeZoneId);
		}
	}
}
