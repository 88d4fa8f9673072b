/*
 * Builds one Lucene document per indexed block, pulling reference keys, time range, counts and
 * sizes from the reader's char stream. The kind of data source decides whether file-based fields
 * (path, file name, version and uid) are added. Dates are formatted at a class-wide resolution.
 * DocumentEnd builds a separate small document holding a uid and an end reference key.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.ZalmerioReader;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioDocument
{
    protected final static Logger log = Logger
	    .getLogger(ZalmerioDocument.class);
    
    /**
     * Parsed from the indexer's resolution string; the static block below swaps in MINUTE when the
     * string resolves to null, so date formatting always gets a resolution.
     */
    protected static ZalmerioDateTools.ZalmerioResolution RESOLUTION = ZalmerioDateTools.ZalmerioResolution.getResolution(DefaultIndexer.DATE_TERMS_RESOLUTION_STR);

    static
    {
	if (RESOLUTION == null)
	{
	    RESOLUTION = ZalmerioDateTools.ZalmerioResolution.MINUTE;
	}
    }

    /**
     * The contents field wraps the reader itself, so Lucene consumes the text when the document is
     * indexed, not while this method runs.
     */
    public static Document Document(LinearBrowsingManager lbm, ZalmerioReader reader, int version, Calendar cal, ZalmerioDocumentInfo info)
    {
	boolean isStoreDs = false;
	LinearDataSource lds = (LinearDataSource)(lbm.getDefaultLinearDataBuilder().getDataSource());
	// A MultiLogDataSource counts as store-backed only when its flag is set and it has a store
	// source; a plain StoreDataSource always counts.
	if (lds instanceof MultiLogDataSource) {
	    MultiLogDataSource mlds = (MultiLogDataSource)lds;
	    if (mlds.isUseStoreDataSource() && mlds.getStoreDataSource() != null) {
		isStoreDs = true;
	    }
	}
	else if (lds instanceof StoreDataSource) {
	    isStoreDs = true;
	}
	
		
	ZalmerioCharStream cs = reader.getCs();
	Document doc = new Document();
	File file = cs.getFile();
	
	// 
	// The file name, path and version are not indexed for Store Data Source.
	//
	if (!isStoreDs && file != null) {
	    // A path is stored only when info is given and not dynamic; a null info omits it.
	    if (info != null && !info.isDynamic) {
		doc.add(new StringField("path", file.getPath(), Field.Store.YES));    
	    }
	    doc.add(new StringField("fileName", file.getName(), Field.Store.YES));
	}
	
	String startRefKey = cs.getStartRefKey();
	doc.add(new StringField("startRefKey", startRefKey, Field.Store.YES));

	String endRefKey = cs.getRefKey();
	doc.add(new StringField("lastRefKey", endRefKey, Field.Store.YES));

	doc.add(new TextField("contents", reader));
	
	doc.add(new StringField("length", String.valueOf(cs.getDataSourceLength()), Field.Store.YES));
	
	if (!isStoreDs) {
	    doc.add(new StringField("fileNameVersion", String.valueOf(version), Field.Store.YES));
	}
	
	doc.add(new StringField("startTimeLong", String.valueOf(cs.getStartTime()), Field.Store.YES));
	
	String startDate = ZalmerioDateTools.timeToString(cs.getStartTime(), RESOLUTION, cal); 
	doc.add(new StringField("startDate", startDate, Field.Store.YES));
	
	String endDate = ZalmerioDateTools.timeToString(cs.getEndTime(), RESOLUTION, cal);
	doc.add(new StringField("endDate", endDate, Field.Store.YES));
	
	// The steps field is written only when the block timespan differs from 300000.
	if (ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN != 300000) {
	    doc.add(new StringField("steps", String.valueOf(ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN), Field.Store.YES));
	}
	
	if (!isStoreDs) {
	    String fileName = (file != null) ? file.getName() : "";
	    if (fileName.indexOf("@") != -1) {
		fileName = ZalmerioUtil.replaceAll(fileName, "@", "|");
	    }
	    doc.add(new StringField("uid", fileName + "@" + startRefKey + "@" + String.valueOf(version), Field.Store.YES));
	}

	doc.add(new StringField("numRecords", String.valueOf(cs.getNumberOfRecords()), Field.Store.YES));
	doc.add(new StringField("numColumns", String.valueOf(cs.getNumberOfColumns()), Field.Store.YES));
	doc.add(new StringField("dataSize", String.valueOf(cs.getIndexedBytes()), Field.Store.YES));
	
	return doc;
    }


    public static Document DocumentEnd(String path, String fileName, String startRefKey, String endRefKey)
    {
	Document doc = new Document();
	// This uid joins the file name and start key with "*;*", for example "x.log*;*K", not with the
	// '@' form used above.
	doc.add(new StringField("uid", fileName+"*;*"+startRefKey, Field.Store.YES));
	
	doc.add(new StringField("endRefKey", endRefKey, Field.Store.YES));
	return doc;
    }
    
    
    /**
     * Not instantiable; both builders are static.
     */
    private ZalmerioDocument()
    {
    }
    
    public static class ZalmerioDocumentInfo {
	/**
	 * Defaults to dynamic, but the constructor always overwrites it.
	 */
	protected boolean isDynamic = true;
	public ZalmerioDocumentInfo (boolean isDynamic) {
	    this.isDynamic = isDynamic;
	}
    }
}
