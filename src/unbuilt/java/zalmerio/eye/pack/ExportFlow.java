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

/**
 * the class responsible to read logs data and generate data files according to transformer type and pack it.
 *
 */
public class ExportFlow implements XmlCofingFile, Status {

    private static final long serialVersionUID = -7999810055949937055L;

    protected Logger log = Logger.getLogger(this.getClass());

    public static final String EXPORT_FLOW_ELE = "ExportFlow";
    public static final String CLASS_ATT = "class";
    public static final String LBM_ID_ATT = "lbmId";

    public static final String TRANSFORMER_TYPE_ATT = "transformerType";

    /**
     * Not final, so the meaning of the type codes can be changed at runtime.
     */
    public static int EXECUTE_TYPE = 1;
    public static int SAVING_TYPE = 2;

    Transformer transformer = null;
    Media media = null;
    PackingUnit packu = null;
    protected ArchiveService service = null;
    LogBrowsingManager lbm = null;
    SearchResultDataModel searchResultDataModel = null;
    GridTableModel gridTableModel = null;

    String actionURL = null;
    int operationType = EXECUTE_TYPE;

    protected String type = EXPORT_FLOW_ELE;

    protected boolean isCanceled = false;

    /**
     * Only stored and returned here; -1 is the starting value.
     */
    protected long filesFromLast = -1;

    /**
     * When true, even a single result file is put into an archive.
     */
    boolean doZip = true;

    protected File targetFile = null;

    /**
     * set the media component
     */
    public void setMedia(Media _media) {
        media = _media;
    }

    /**
     * set the transformer component
     */
    public void setTransformer(Transformer _transformer) {
        transformer = _transformer;
    }

    /**
     * get the transformer
     *
     * @return the transformer
     */
    public Transformer getTransformer() {
        return transformer;
    }

    /**
     * set the log browsing manager
     */
    public void setLogBrowsingManager(LogBrowsingManager _lbm) {
        lbm = _lbm;

    }

    /**
     * get the log browsing manager
     */
    public LogBrowsingManager getLogBrowsingManager() {
        return lbm;
    }

    public SearchResultDataModel getSearchResultDataModel() {
        return searchResultDataModel;
    }

    public void setSearchResultDataModel(SearchResultDataModel searchResultDataModel) {
        this.searchResultDataModel = searchResultDataModel;
    }

    public GridTableModel getGridTableModel() {
        return gridTableModel;
    }

    public void setGridTableModel(GridTableModel gridTableModel) {
        this.gridTableModel = gridTableModel;
    }

    /**
     * send the file to media use the media components
     *
     * @return true if succeeded and false otherwise
     * @throws Exception the exception it might throw ...
     */
    public boolean executeToMedia() throws Exception {
        if (media == null) {
            return false;
        }
        File f = execute();
        if (f == null) {
            return false;
        } else {
            // The result of send is returned as is; a null file from execute counts as failure.
            return media.send(f);
        }
    }

    /**
     * execute the flow
     *
     * @param allDataFile true to transform all the data, false otherwise
     * @return file
     * @throws Exception the exception it might throw ...
     */
    public File execute(boolean allDataFile) throws Exception {

        // At least one input source must be set; a null transformer fails below with
        // NullPointerException.
        if (lbm == null && searchResultDataModel == null && gridTableModel == null) {
            throw new Exception("No log was found.");
        }

        // File type transformers copy the raw logs through the packing unit; every other type
        // writes transformed output.
        if (transformer.getType() == TransformationFactory.TRAN_TYPE_FILE) {
            return executePack();
        } else {
            return executeTransformer(allDataFile);
        }
    }

    /**
     * execute the flow the default may include transforming and packing of the log
     *
     * @return the auto zip File object
     * @throws Exception the exception it might throw ...
     */
    public File execute() throws Exception {
        // The service argument is ignored; this always transforms all the data.
        return execute(null);
    }

    public File execute(ArchiveService service) throws Exception {
        return execute(true);
    }

    /**
     * execute the transformer without archiving
     *
     * @return file object
     * @throws Exception the exception it might throw ...
     */
    public File executeTransformerOnly() throws Exception {
        if (lbm != null) {
            transformer.setLogBrowsingManager(lbm);
        } else if (searchResultDataModel != null) {
            transformer.setSearchResultDataModel(searchResultDataModel);
        } else if (gridTableModel != null) {
            transformer.setGridTableModel(gridTableModel);
        } else {
            throw new Exception("No input was found");
        }
        // tranform all the data
        transformer.transformAllDataFile();

        // get all the data as file object
        File result[] = transformer.getTransformedDataAsFiles();
        // Only the first file is returned even when the transformer made several.
        if (result == null || result.length == 0) {
            return null;
        } else {
            return result[0];
        }
    }

    /**
     * execute the transformer
     *
     * @return file object
     * @throws Exception the exception it might throw ...
     */
    public File executeTransformer() throws Exception {
        return executeTransformer(true);
    }

    /**
     * execute the transformer
     *
     * @param allDataFile true to transform all the data, false otherwise
     * @return file object
     * @throws Exception the exception it might throw ...
     */
    public File executeTransformer(boolean allDataFile) throws Exception {
        // Checked before transforming because any archive is made under the site temp directory.
        File tempFile = new File(ArchiveService.getTempSiteRootDir());
        if (!tempFile.exists()) {
            throw new FileNotFoundException(
                    "Site Temp direcotry does not exist - " + tempFile.getAbsolutePath());
        }

        // Inputs are tried in order: the log browsing manager first, then the search result, then
        // the grid; only the first one set is used.
        if (lbm != null) {
            transformer.setLogBrowsingManager(lbm);
        } else if (searchResultDataModel != null) {
            transformer.setSearchResultDataModel(searchResultDataModel);
        } else if (gridTableModel != null) {
            transformer.setGridTableModel(gridTableModel);
        } else {
            throw new Exception("No input was found");
        }
        // tranform all the data
        if (allDataFile) {
            transformer.transformAllDataFile();
        } else {
            transformer.transformDataFile();
        }

        // get all the data as file object
        File result[] = transformer.getTransformedDataAsFiles();
        if (result == null || result.length == 0) {
            return null;
        }

        if (result.length == 1 && !doZip) {
            return result[0];
        } else {
            // if more then on file or doZip is true force zippping
            ArchiveService service = null;
            if (targetFile == null) {
                if (lbm != null) {
                    service = new ArchiveService(ArchiveService.getTempSiteRootDir(), lbm.getId());
                } else {
                    // Without a log browsing manager the archive is named by the current time in
                    // milliseconds, so two exports in the same millisecond get the same name.
                    service = new ArchiveService(ArchiveService.getTempSiteRootDir(), String.valueOf(System.currentTimeMillis()));
                }
            } else {
                // An explicit target file replaces the generated temp archive location.
                service = new ArchiveService(targetFile);
            }
            service.createArchive();
            // add all files to archive file
            for (int i = 0; i < result.length; i++) {
                service.addFileToArchive(result[i], result[i].getName(), "");
            }
            // close archive file
            service.closeArchive();

            return service.getArchiveFile();
        }

    }

    /**
     * execute the sql transformer
     *
     * @return file object
     * @throws Exception the exception it might throw ...
     */
    public File executeSqlTransformer() throws Exception {
        if (lbm != null) {
            transformer.setLogBrowsingManager(lbm);
        } else if (searchResultDataModel != null) {
            transformer.setSearchResultDataModel(searchResultDataModel);
        } else if (gridTableModel != null) {
            transformer.setGridTableModel(gridTableModel);
        } else {
            throw new Exception("No input was found");
        }
        // create the types in sqlTransformer
        ((SQLTransformer) transformer).createTypesArray();
        // tranform all the data
        transformer.transformAllDataFile();
        // get all the data as file object
        File result[] = transformer.getTransformedDataAsFiles();
        if (result == null || result.length == 0) {
            return null;
        }

        if (result.length == 1 && !doZip) {
            return result[0];
        } else {
            // if more then on file or doZip is true force zippping
            ArchiveService service = null;
            if (targetFile == null) {
                if (lbm != null) {
                    service = new ArchiveService(ArchiveService.getTempSiteRootDir(), lbm.getId());
                } else {
                    service = new ArchiveService(ArchiveService.getTempSiteRootDir(), String.valueOf(System.currentTimeMillis()));
                }
            } else {
                service = new ArchiveService(targetFile);
            }
            service.createArchive();
            // add all files to archive file
            for (int i = 0; i < result.length; i++) {
                service.addFileToArchive(result[i], result[i].getName(), "");
            }
            // close archive file
            service.closeArchive();

            return service.getArchiveFile();
        }

    }

    /**
     * execute the pack
     *
     * @return zip file
     * @throws Exception the exception it might throw ...
     */
    public File executePack() throws Exception {
        File tempFile = new File(ArchiveService.getTempSiteRootDir());
        if (!tempFile.exists()) {
            throw new FileNotFoundException(
                    "Site Temp direcotry is not exists - " + tempFile.getAbsolutePath());
        }

        // Packing always uses the log browsing manager, even if lbm is null and only a search or
        // grid model was set.
        LogPackingUnit lpa = (LogPackingUnit) PackUnitFactory.newInstance().getPackByType("Log");
        // Kept in packu while packing so getCurrentStatus can report progress; cleared afterwards,
        // but left set if packing throws.
        packu = lpa;

        lpa.setLogBrowsingManager(lbm);
        // create and archive file
        ArchiveService service = null;
        if (targetFile == null) {
            if (lbm != null) {
                service = new ArchiveService(ArchiveService.getTempSiteRootDir(), lbm.getId());
            } else {
                service = new ArchiveService(ArchiveService.getTempSiteRootDir(), String.valueOf(System.currentTimeMillis()));
            }
        } else {
            service = new ArchiveService(targetFile);
        }
        // open archive file
        service.createArchive();
        // pack all to archive
        lpa.packAllToArchiveFile(service);
        // close the archive
        service.closeArchive();
        packu = null;
        // return as file object
        return service.getArchiveFile();

    }

    @Override
    public void setConfiguration(Element elem) {
        Element mediaElem = XMLUtil.getFirstElementByTagName(elem, "Media");
        if (mediaElem != null) {
            setMedia(AbstractMedia.createMedia(mediaElem));

        }
        String lbmId = elem.getAttribute(LBM_ID_ATT);
        if (lbmId != null && lbmId.trim().length() > 0) {
            try {
                // If the manager cannot be found, lbm stays as it was.
                setLogBrowsingManager(SiteManagment.getInstance().getLogBrowserManager(lbmId));
            } catch (Exception e) {
                //do nothing
            }
        }
        String transStr = elem.getAttribute(TRANSFORMER_TYPE_ATT);
        if (transStr != null && transStr.trim().length() > 0) {
            try {
                // The attribute holds the transformer type number written by getConfiguration.
                setTransformer(TransformationFactory.getTransformaerByType(Integer.parseInt(transStr)));
            } catch (Exception e) {
                log.error("Failed to set transformer", e);
            }
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        // Uses type as the element name so subclasses can write their own tag.
        Element elem = doc.createElement(type);
        elem.setAttribute(CLASS_ATT, this.getClass().getName());
        if (media != null) {
            Element elemMedia = media.getConfiguration(doc);
            if (elemMedia != null) {
                elem.appendChild(elemMedia);
            }
        }
        if (lbm != null) {
            elem.setAttribute(LBM_ID_ATT, lbm.getId());

        }
        if (transformer != null) {
            elem.setAttribute(TRANSFORMER_TYPE_ATT, String.valueOf(transformer.getType()));
        }

        return elem;
    }

    public static ExportFlow createExportFlow(Element elem) {
        if (elem == null) {
            return null;
        }
        // The class attribute decides the concrete subclass, which must be an ExportFlow or the
        // cast fails.
        ExportFlow result = (ExportFlow) ClassResourceManager.createObject(elem.getAttribute(CLASS_ATT));
        if (result != null) {
            result.setConfiguration(elem);
        }
        return result;
    }

    public String getActionURL() {
        return actionURL;
    }

    public void setActionURL(String actionURL) {
        this.actionURL = actionURL;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public Media getMedia() {
        return media;
    }

    public boolean isExecutation() {

        return operationType == EXECUTE_TYPE;
    }

    /**
     * {@inheritDoc}
     *
     * @see Status#getCurrentStatus()
     */
    @Override
    public String getCurrentStatus() {
        // Returns null whenever packing is not running.
        if (packu == null) {
            return null;
        }
        return packu.getCurrentStatus();
    }

    /**
     * not using the status message
     *
     * @see Status#getAllStatus()
     */
    @Override
    public String[] getAllStatus() {
        return null;
    }

    /**
     * get the isCanceled flag
     *
     * @return create file canceled flag
     */
    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * set the canceled indicator
     *
     * @param isCanceled the canceled state
     */
    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    /**
     * cancel operation
     */
    public void cancel() {
        // Only sets the flag; nothing in this class checks it while exporting.
        setCanceled(true);
    }

    /**
     * get the files from last
     *
     * @return the files from last value
     */
    public long getFilesFromLast() {
        return filesFromLast;
    }

    /**
     * set the files from last value
     *
     * @param filesFromLast input value
     */
    public void setFilesFromLast(long filesFromLast) {
        this.filesFromLast = filesFromLast;
    }

    public boolean isDoZip() {
        return doZip;
    }

    public void setDoZip(boolean doZip) {
        this.doZip = doZip;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(File targetFile) {
        this.targetFile = targetFile;
    }

}
