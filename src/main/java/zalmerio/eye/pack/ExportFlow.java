/*
 * Holds the settings of one export, an input source, a Transformer, an optional Media and output
 * options, and runs it into a file. execute checks that an input is set, then either packs raw log
 * files through a LogPackingUnit when the transformer has the flat-file type, or runs the
 * transformer and zips its output files with ArchiveService. The transformer methods use the first
 * non-null of lbm, searchResultDataModel and gridTableModel, in that order. executeToMedia sends
 * the result through the Media. A flow is saved to and rebuilt from an XML element that names its
 * class, log browsing manager id and transformer type and nests a Media element.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.transform.SQLTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.util.XMLUtil;

public class ExportFlow implements XmlCofingFile, Status
{

	private static final long serialVersionUID = -7999810055949937055L;

	protected Logger log = Logger.getLogger(getClass());

	public static final String EXPORT_FLOW_ELE = "ExportFlow";

	public static final String CLASS_ATT = "class";

	public static final String LBM_ID_ATT = "lbmId";

	public static final String TRANSFORMER_TYPE_ATT = "transformerType";

	/**
	 * Values for operationType; isExecutation compares against EXECUTE_TYPE.
	 */
	public static int EXECUTE_TYPE = 1;
	public static int SAVING_TYPE = 2;

	Transformer transformer = null;

	Media media = null;

	/**
	 * Set by executePack and cleared when it returns normally, so getCurrentStatus reports
	 * progress only while packing.
	 */
	PackingUnit packu = null;

	protected ArchiveService service = null;

	LogBrowsingManager lbm = null;

	SearchResultDataModel searchResultDataModel = null;

	GridTableModel gridTableModel = null;

	String actionURL = null;

	int operationType = EXECUTE_TYPE;

	/**
	 * Tag name of the element built by getConfiguration.
	 */
	protected String type = EXPORT_FLOW_ELE;

	protected boolean isCanceled = false;
	
	protected long filesFromLast = -1;
	
	/**
	 * When false, a transform that yields exactly one file returns that file without zipping.
	 */
	boolean doZip = true;
	
	/**
	 * When set, archives are written to this file instead of a generated name in the site temp
	 * directory.
	 */
	protected File targetFile = null;

	public void setMedia(Media _media)
	{
		this.media = _media;
	}

	public void setTransformer(Transformer _transformer)
	{
		this.transformer = _transformer;
	}

	public Transformer getTransformer()
	{
		return this.transformer;
	}

	public void setLogBrowsingManager(LogBrowsingManager _lbm)
	{
		this.lbm = _lbm;
	}

	public LogBrowsingManager getLogBrowsingManager()
	{
		return this.lbm;
	}

	public SearchResultDataModel getSearchResultDataModel()
	{
		return searchResultDataModel;
	}

	public void setSearchResultDataModel(SearchResultDataModel searchResultDataModel)
	{
		this.searchResultDataModel = searchResultDataModel;
	}

	public GridTableModel getGridTableModel()
	{
		return gridTableModel;
	}

	public void setGridTableModel(GridTableModel gridTableModel)
	{
		this.gridTableModel = gridTableModel;
	}

	/**
	 * False without running when no Media is set, and false when execute yields no file; otherwise
	 * the Media's send result.
	 */
	public boolean executeToMedia() throws Exception
	{
		if (this.media == null)
			return false;

		File f = this.execute();

		if (f == null)
			return false;

		return this.media.send(f);
	}

	public File execute(boolean allDataFile) throws Exception
	{
		// Only checks that some input is set; transformer must be non-null too, since its type is
		// read next.
		if (this.lbm == null && this.searchResultDataModel == null && this.gridTableModel == null)
		{
			throw new Exception("No log was found.");
		}
		// If this is a Flat File than pack as usual
		else if (transformer.getType() == TransformationFactory.TRAN_TYPE_FILE)
		{
			// Flat-file exports skip the transformer and pack the raw logs, and allDataFile plays
			// no part.
			return executePack();
		}

		return executeTransformer(allDataFile);
	}

	public File execute() throws Exception
	{
		// The cast selects the ArchiveService overload, which does not use its argument and always
		// exports all data.
		return this.execute((ArchiveService) null);
	}

	public File execute(ArchiveService service) throws Exception
	{
		return this.execute(true);
	}
	
	public File executeTransformerOnly() throws Exception
	{
		if (this.lbm != null)
		{
			transformer.setLogBrowsingManager(this.lbm);
		}
		else if (this.searchResultDataModel != null)
		{
			transformer.setSearchResultDataModel(this.searchResultDataModel);
		}
		else if (this.gridTableModel != null)
		{
			transformer.setGridTableModel(this.gridTableModel);
		}
		else
		{
			throw new Exception("No input was found");
		}

		// Always transforms all data and returns just the first output file, with no zip, doZip or
		// targetFile.
		transformer.transformAllDataFile();

		File[] result = transformer.getTransformedDataAsFiles();

		if (result == null || result.length == 0)
		{
			return null;
		}

		return result[0];
	}

	public File executeTransformer() throws Exception
	{
		return executeTransformer(true);
	}
	
	public File executeTransformer(boolean allDataFile) throws Exception
	{
		File tempFile = new File(ArchiveService.getTempSiteRootDir());

		if (!tempFile.exists())
		{
			throw new FileNotFoundException("Site Temp direcotry does not exist - " + tempFile.getAbsolutePath());
		}

		// Only the first non-null input, in the order lbm, searchResultDataModel, gridTableModel,
		// is handed to the transformer.
		if (this.lbm != null)
		{
			transformer.setLogBrowsingManager(this.lbm);
		}
		else if (this.searchResultDataModel != null)
		{
			transformer.setSearchResultDataModel(this.searchResultDataModel);
		}
		else if (this.gridTableModel != null)
		{
			transformer.setGridTableModel(this.gridTableModel);
		}
		else
		{
			throw new Exception("No input was found");
		}

		// allDataFile chooses between the transformer's two transform calls.
		if (allDataFile) transformer.transformAllDataFile();
		else transformer.transformDataFile();

		File[] result = transformer.getTransformedDataAsFiles();

		// No output gives null, one output with doZip false is returned as is, and anything else
		// is zipped. Example: two output files always give a zip; one file gives a zip only while
		// doZip is true.
		if (result == null || result.length == 0)
		{
			return null;
		}
		else if (result.length == 1 && !doZip)
		{
			return result[0];
		}

		ArchiveService service = null;
		
		if (targetFile == null)
		{
			// The temp archive is named after the lbm id, or else after the current time in
			// milliseconds.
			if (this.lbm != null)
			{
				service = new ArchiveService(ArchiveService.getTempSiteRootDir(), this.lbm.getId());
			}
			else
			{
				service = new ArchiveService(ArchiveService.getTempSiteRootDir(), String.valueOf(System
						.currentTimeMillis()));
			}
		}
		else
		{
			service = new ArchiveService(targetFile);
		}
			

		service.createArchive();

		for (int i = 0; i < result.length; i++)
		{
			// Each output sits at the archive root under its own file name.
			service.addFileToArchive(result[i], result[i].getName(), "");
		}

		service.closeArchive();

		return service.getArchiveFile();

	}

	public File executeSqlTransformer() throws Exception
	{

		// Same input order as executeTransformer; the transformer must be an SQLTransformer, since
		// it is cast to build its types array before transforming.
		if (this.lbm != null)
		{
			transformer.setLogBrowsingManager(this.lbm);
		}
		else if (this.searchResultDataModel != null)
		{
			transformer.setSearchResultDataModel(this.searchResultDataModel);
		}
		else if (this.gridTableModel != null)
		{
			transformer.setGridTableModel(this.gridTableModel);
		}
		else
		{
			throw new Exception("No input was found");
		}

		((SQLTransformer) transformer).createTypesArray();
		transformer.transformAllDataFile();

		File[] result = transformer.getTransformedDataAsFiles();

		// Null, single-file and zip outcomes follow the same doZip rules as executeTransformer.
		if (result == null || result.length == 0)
		{
			return null;
		}
		else if (result.length == 1 && !doZip)
		{
			return result[0];
		}

		ArchiveService service = null;
		
		if (targetFile == null)
		{
			if (this.lbm != null)
			{
				service = new ArchiveService(ArchiveService.getTempSiteRootDir(), this.lbm.getId());
			}
			else
			{
				service = new ArchiveService(ArchiveService.getTempSiteRootDir(), String.valueOf(System
						.currentTimeMillis()));
			}
		}
		else
		{
			service = new ArchiveService(targetFile);			
		}

		service.createArchive();

		for (int i = 0; i < result.length; i++)
		{
			service.addFileToArchive(result[i], result[i].getName(), "");
		}

		service.closeArchive();

		return service.getArchiveFile();
	}

	public File executePack() throws Exception
	{
		File tempFile = new File(ArchiveService.getTempSiteRootDir());
		if (!tempFile.exists())
			throw new FileNotFoundException("Site Temp direcotry is not exists - " + tempFile.getAbsolutePath());

		// The pack unit for the "Log" type is cast to LogPackingUnit and given lbm, which may be
		// null here when a data model was the input.
		LogPackingUnit lpa = (LogPackingUnit) PackUnitFactory.newInstance().getPackByType("Log");
		this.packu = lpa;

		lpa.setLogBrowsingManager(lbm);
		ArchiveService service = null;
		if (targetFile == null) {
			if (lbm != null )
				service = new ArchiveService(ArchiveService.getTempSiteRootDir(), this.lbm.getId());
			else
				service = new ArchiveService(ArchiveService.getTempSiteRootDir(), String.valueOf(System
						.currentTimeMillis()));
		} else
			service = new ArchiveService(this.targetFile);
		service.createArchive();
		
		// The unit writes its entries into the archive opened above; closing stays with this
		// method.
		lpa.packAllToArchiveFile(service);
		service.closeArchive();
		this.packu = null;
		return service.getArchiveFile();
	}

	
	
	// XML Implementation

	// <ExportFlow class="..." lbmId="LogBrowsingManagerId" transformerType="TransformerTypeId">
	// <Media>...</Media>
	// </ExportFlow>

	public void setConfiguration(Element elem)
	{
		// Each part is optional: a missing Media element, lbmId or transformerType leaves that
		// setting as it was.
		Element mediaElem = XMLUtil.getFirstElementByTagName(elem, "Media");
		if (mediaElem != null)
		{
			setMedia(AbstractMedia.createMedia(mediaElem));
		}

		String lbmId = elem.getAttribute(LBM_ID_ATT);
		if (lbmId != null && lbmId.trim().length() > 0)
		{
			try
			{
				// A failed lookup is ignored and lbm stays as it was.
				setLogBrowsingManager(SiteManagment.getInstance().getLogBrowserManager(lbmId));
			}
			catch (Exception e)
			{

			}
		}

		String transStr = elem.getAttribute(TRANSFORMER_TYPE_ATT);
		if (transStr != null && transStr.trim().length() > 0)
		{
			try
			{
				// The attribute must parse as an integer; a parse or lookup error is logged and
				// the transformer stays as it was.
				setTransformer(TransformationFactory.getTransformaerByType(new Integer(Integer.parseInt(transStr))));
			}
			catch (Exception e)
			{
				log.error("Failed to set transformer", e);
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(type);

		// The class attribute lets createExportFlow rebuild the same subclass when reading back.
		elem.setAttribute(CLASS_ATT, getClass().getName());

		if (media != null)
		{
			Element elemMedia = media.getConfiguration(doc);
			if (elemMedia != null)
			{
				elem.appendChild(elemMedia);
			}
		}

		if (lbm != null)
		{
			elem.setAttribute(LBM_ID_ATT, lbm.getId());
		}

		if (transformer != null)
		{
			// Written as the numeric type, the form setConfiguration parses.
			elem.setAttribute(TRANSFORMER_TYPE_ATT, String.valueOf(transformer.getType()));
		}

		return elem;
	}

	/**
	 * Create an export flow from xml element
	 */
	public static ExportFlow createExportFlow(Element elem)
	{
		if (elem == null)
			return null;

		// Instantiates the class named in the element, so subclasses survive a save and reload; a
		// null object is returned unconfigured.
		ExportFlow result = (ExportFlow) ClassResourceManager.createObject(elem.getAttribute(CLASS_ATT));

		if (result != null)
		{
			result.setConfiguration(elem);
		}

		return result;
	}


	public String getActionURL()
	{
		return actionURL;
	}


	public void setActionURL(String actionURL)
	{
		this.actionURL = actionURL;
	}

	public int getOperationType()
	{
		return operationType;
	}

	public void setOperationType(int operationType)
	{
		this.operationType = operationType;
	}

	public Media getMedia()
	{
		return media;
	}

	public boolean isExecutation()
	{
		return operationType == EXECUTE_TYPE;
	}

	public String getCurrentStatus()
	{
		if (packu == null)
			return null;
		// Progress comes from the pack unit, which exists only while executePack runs.
		return packu.getCurrentStatus();
	}

	public String[] getAllStatus()
	{

		return null;
	}

	public boolean isCanceled()
	{
		return isCanceled;
	}

	public void setCanceled(boolean isCanceled)
	{
		this.isCanceled = isCanceled;
	}

	public void cancel()
	{
		// Only sets the flag that isCanceled reports.
		this.setCanceled(true);
	}

	public long getFilesFromLast()
	{
		return filesFromLast;
	}

	public void setFilesFromLast(long filesFromLast)
	{
		this.filesFromLast = filesFromLast;
	}

	public boolean isDoZip()
	{
		return doZip;
	}

	public void setDoZip(boolean doZip)
	{
		this.doZip = doZip;
	}

	public File getTargetFile()
	{
		return targetFile;
	}

	public void setTargetFile(File targetFile)
	{
		this.targetFile = targetFile;
	}
}
