/*
 * Keeps a set of per-time-frame StatisticsDimResult members together with context data they all
 * share: a map of context infos, a Properties table of context keys and a last sequence number.
 * writeToFile saves every member into a subdirectory named after the id. It then saves the shared
 * data there as two gzip files plus a statistics.xml holding the sequence number. loadFromFile
 * reads that same subdirectory back, loading the shared data first so each member can be handed
 * this instance's context map and keys. getNextSeqNumber hands out increasing numbers that carry
 * over a save and reload through statistics.xml.
 */
package zalmerio.eye.site.statistics.result;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Defines the set of statistics results computed for all possible
 * computers/dimensions
 *
 */
public class StatisticsDimResults extends StatisticsResults {
	
	/**
	 * XML attribute on the basic configuration element under which lastSeqNumber is written to and
	 * read from statistics.xml.
	 */
	public static final String LAST_SEQ_NUM_ATT = "lastSeqNum";
	
	/**
	 * Contains context key as keys and context infos as values
	 */
	protected HashMap contextInfos = new HashMap();
	
	/**
	 * Context keys that loadFromFile hands to each member it loads; saved gzip-compressed in
	 * Properties text format as contexts.gz.
	 */
	protected Properties contextKeys = new Properties();
	
	/**
	 * Last sequence number processed
	 */
	protected long lastSeqNumber = -1;
	
	/**
	 * Restores lastSeqNumber from the element, falling back to -1 when the attribute is absent, so
	 * the next number handed out is then 0.
	 */
	@Override
	public void setBasicConfiguration(Element elem) {
		super.setBasicConfiguration(elem);
		setLastSeqNumber(XMLUtil.getAttribute(elem, LAST_SEQ_NUM_ATT, -1L));
	}
	
	/**
	 * Adds lastSeqNumber to the superclass element so that saveContextData writes it into
	 * statistics.xml and setBasicConfiguration can read it back.
	 */
	@Override
	public Element getBasicConfiguration(Document doc) {
		Element elem = super.getBasicConfiguration(doc);
		elem.setAttribute(LAST_SEQ_NUM_ATT, String.valueOf(this.lastSeqNumber));
		return elem;
	}
	
	/**
	 * Writes statistic computation results into files, one file per computer by
	 * computeR
	 */
	public void writeToFile(File dir) {
		// Each results set gets its own subdirectory named by id; loadFromFile and loadExtraData
		// must be given this subdirectory, not the parent dir.
		File dimResultsDir = new File(dir,this.getId());
		
		if ( ! dimResultsDir.exists() ) {
			if ( ! dimResultsDir.mkdirs() ) {
				log.error("Failed to create statistics results directory "+dimResultsDir);
				return;
			}
		}
		
		// A failure on one member is logged and the loop moves on, so one bad member stops neither
		// the other members nor the context data from being saved.
		for (Iterator it = this.members.values().iterator();it.hasNext();) {
			try {
				StatisticsDimResult result = (StatisticsDimResult) it.next();
				writeResultToFile(dimResultsDir,result);
			} catch ( Throwable t ) {
				log.error("Failed to write statistics dim results to file "+dimResultsDir,t);
			}
		}
		
		// Shared data is written after the members, into the same subdirectory, which is where
		// loadExtraData looks for it.
		saveContextData(dimResultsDir);
	}
	
	public void writeResultToFile (File dir,StatisticsDimResult result) {
		result.save(dir);
	}
	
	/**
	 * Shared context data is loaded before the member files, so the context map and keys passed to
	 * each member are the ones just read from this directory.
	 */
	public void loadFromFile(File dir) {
		loadExtraData(dir);
		
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File baseDir,String name) {
				// Only member files ending in .stt are read; statistics.xml and the two gzip files
				// are left out by this filter.
				return name.endsWith(".stt");
			}
		});
		
		// listFiles returns null when dir is not a directory or cannot be read, in which case no
		// members are loaded.
		for ( int i = 0 ;files != null && i < files.length;i++ ) {
			StatisticsDimResult result = new StatisticsDimResult();
			
			String fileName = files[i].getName();
			// The time frame type is the file name up to its last dot, for example hour.stt gives
			// hour; the filter guarantees a dot, so the null branch is not reached here.
			int ind = fileName.lastIndexOf(".");
			String timeFrameType = null;
			if ( ind  != -1) {
				timeFrameType = fileName.substring(0,ind);
			}
			
			result.setTimeFrameType(timeFrameType);
			result.load(files[i]);
			// Members are given this instance's own context map and keys objects rather than
			// building their own.
			result.setContextInfos(this.getContextInfos());
			result.setContextKeys(this.getContextKeys());
			
			addStatisticsResult(result);
		}
		
	}
	
	/**
	 * Loads one member straight from the subdirectory dir/id; unlike loadFromFile it attaches no
	 * context data and does not add the member to this set.
	 */
	public StatisticsDimResult getResultFromFile ( File dir,String id,String timeFrameType ) {
		File dimResultsDir = new File(dir,id);
		StatisticsDimResult result = new StatisticsDimResult();
		result.setTimeFrameType(timeFrameType);
		result.load(dimResultsDir);
		result.setId(id);
		return result;
	}
	
	@Override
	public Object clone () {
		StatisticsDimResults result = null;
		
		try {
			result = (StatisticsDimResults) super.clone();
			
		} catch ( Exception e ) {
			log.error("Failed to clone statistics computation results", e);
		}
		
		return result;
	}
	
	@Override
	public void loadExtraData(File baseDir) {
		// Load serialized contexts
		HashMap contextInfos = loadSerializedContextInfos(baseDir);
		
		if (contextInfos != null)
			this.setContextInfos(contextInfos);
		
		// Load context keys
		Properties contextKeys = loadContextKeys(baseDir);
		
		if (contextKeys != null)
			this.setContextKeys(contextKeys);
		
		File file = new File(baseDir,"statistics.xml");
		
		if (file.exists()) {
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());
			Element elem = doc == null ? null : doc.getDocumentElement();
			this.setBasicConfiguration(elem);
		}
	}
	
	/**
	 * Loads from a binary file containing a gz serialized hashmap
	 */
	protected HashMap loadSerializedContextInfos(File baseDir) {
		File f = new File(baseDir,CONTEXT_INFOS_SERIALIZED_FILE_NAME);
		HashMap contextInfos = null;
		
		// A missing file returns null, so loadExtraData keeps the map it already has.
		if (!f.exists()) return contextInfos;
		
		FileInputStream in = null;
		ObjectInputStream ois = null;
		
		try {
			in = new FileInputStream(f);
			// The whole file is read into memory and the file stream closed before decompressing,
			// so the file is no longer held open while deserializing.
			byte[] bytes = new byte[(int)f.length()];
			in.read(bytes);
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
			in.close();
			in = null;
			
			ois = new ObjectInputStream(new GZIPInputStream(bytesIn));
			
			contextInfos = (HashMap) ois.readObject();
			
		} catch ( Exception e ) {
			// A file that cannot be read or deserialized is deleted after logging, so later loads
			// do not fail on it again; null is then returned.
			log.error("Failed to load serialized context infos from file "+f.getAbsolutePath(),e);
			try {
				FileUtil.deleteFile(f);
			} catch ( Exception e2 ) {
				log.error("Failed to delete erroneous serializaed context infos file "+f.getAbsolutePath(),e2);
			}
		} finally {
			if ( in != null ) {
				try {
					in.close();
				} catch ( Exception e ) {
					
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch ( IOException e ) {
					log.error("Failed to close serialized execution info stream",e);
				}
			}
		}
		
		return contextInfos;
	}
	
	protected Properties loadContextKeys ( File baseDir ) {
		File f = new File(baseDir,CONTEXT_KEYS_FILE_NAME);
		
		// Returns null when contexts.gz does not exist; if reading fails part way, the Properties
		// holds whatever was loaded before the failure, possibly nothing, and is still returned.
		if ( ! f.exists() ) return null;
		
		Properties contextKeys = new Properties();
		GZIPInputStream gzis = null;
		
		try {
			gzis =  new GZIPInputStream(new FileInputStream(f));
			contextKeys.load(gzis);
		} catch ( Exception e ) {
			log.error("Failed to load context keys from "+f,e);
		} finally {
			if ( gzis != null ) {
				try { gzis.close(); } 
				catch ( IOException e ) {
					log.error("Failed to close context keys output stream file of "+f,e);
				}
			} 
		}
		
		return contextKeys;
	}
	
	@Override
	protected void updateElementWithClassKey ( Element elem ){
		// Writes this class's fully qualified name as the classKey attribute of the element.
		elem.setAttribute("classKey","zalmerio.eye.site.statistics.result.StatisticsDimResults");
	}
	
	
	/**
	 * Writes contexts.gz, contextInfoSer.gz and statistics.xml in that order. writeContextKeys
	 * logs its own failures, whereas writeSerializedContextInfos throws, so a failure there is
	 * caught by the outer handler and statistics.xml is not written.
	 */
	protected void saveContextData( File baseFile ) {
		if ( ! baseFile.exists() ) {
			if ( ! baseFile.mkdirs() ) {
				log.error("Failed to save context data to directory "+baseFile);
				return;
			}
		}
		
		try {
			writeContextKeys(baseFile);
			writeSerializedContextInfos(baseFile);
			
			try {
				Document doc = XMLUtil.buildXml();
				Element elem = getBasicConfiguration(doc);
				doc.appendChild(elem);
				XMLUtil.saveXml(doc, new File(baseFile,"statistics.xml"));
			} catch ( Exception e ) {
				log.error("Failed to save statistics for "+id,e);
			}
			
		} catch ( Exception e ) {
			log.error("Failed to write serialized context info file in directory "+baseFile,e);
		}
	}
	
	protected void writeSerializedContextInfos ( File baseFile ) throws Exception {
		writeSerializedContextInfos(baseFile,CONTEXT_INFOS_SERIALIZED_FILE_NAME);
	}
	
	
	protected void writeSerializedContextInfos ( File baseFile,String fileName ) throws Exception {
		File serializedFile = new File( baseFile,fileName );
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = new FileOutputStream(serializedFile);
			oos = new ObjectOutputStream(
						new GZIPOutputStream(fos)
						);
			
			oos.writeObject(contextInfos);
		} finally {
			// Closing the object stream also closes the gzip and file streams beneath it, which
			// writes the gzip trailer; the file stream is closed on its own only when the object
			// stream was never built.
			if ( oos != null ) {
				try {
					oos.close();
				} catch ( IOException e ) {
					log.error("Failed to close serialized context infos stream",e);
				}
			}
			else if (fos != null) {
				try { fos.close(); } 
				catch ( IOException e ) {
					log.error("Failed to close serialized context infos stream",e);
				}
			}
		}
	}
	
	/**
	 * Save context keys
	 */
	protected void writeContextKeys( File baseFile ) {
		writeContextKeys(baseFile,CONTEXT_KEYS_FILE_NAME);
	}
	
	protected void writeContextKeys( File baseFile,String fileName ) {
		File contextKeysFile = new File(baseFile,fileName);
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		
		
		try {
			fos = new FileOutputStream(contextKeysFile);
			gzos = new GZIPOutputStream(fos);
		
			// Writes the keys as text through the gzip stream with a comment header, the form that
			// loadContextKeys reads back with Properties.load.
			contextKeys.store(gzos, "Context keys");
		} catch ( Exception e ) {
			log.error("Failed to save context keys to "+contextKeysFile,e);
		} finally {
			if ( gzos != null ) {
				try { gzos.close(); }
				catch ( IOException e ) {
					log.error("Failed to close context keys output stream file of "+contextKeysFile,e);
				}
			} else if (fos != null) {
				try { fos.close(); }
				catch ( IOException e ) {
					log.error("Failed to close context keys output stream file of "+contextKeysFile,e);
				}
			}
		}
	}
	
	protected void writeContextInfos( File baseFile ) throws Exception {
		writeContextInfos(baseFile,CONTEXT_INFOS_SERIALIZED_FILE_NAME);
	}
	
	/**
	 * Writes each context info entry as key, " - ", value to a text file. Every key and value must
	 * be a String, or the cast throws ClassCastException, which propagates after the writer is
	 * closed.
	 */
	protected void writeContextInfos( File baseFile,String fileName ) throws Exception {
		File contextInfosFile = new File(baseFile,fileName);
		PrintWriter fos = null;
		try {
			fos = new PrintWriter(new FileOutputStream(contextInfosFile));
			
			String key;
			String value;
			for (Iterator it = contextInfos.entrySet().iterator();it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				key = (String) entry.getKey();
				value = (String) entry.getValue();
				
				fos.write(key+" - "+value);
			}
		} finally {
			if ( fos != null ) {
				try { fos.close(); }
				catch ( Exception e ) {
					log.error("Failed to close context infos stream",e);
				}
			}
		}
	}
	
	public static final String CONTEXT_INFOS_SERIALIZED_FILE_NAME = "contextInfoSer.gz";
	
	public static final String CONTEXT_KEYS_FILE_NAME = "contexts.gz";
	
	public static final String CONTEXT_INFOS_TEXT_FILE_NAME = "contextInfo.gz";
	
	public static final String LAST_SEQ_NUMBER_ATT = "lastSeqNumber";
	
	protected static final boolean writeContextInfosXmlFile = false;

	public HashMap getContextInfos() {
		return contextInfos;
	}

	public void setContextInfos(HashMap contextInfos) {
		this.contextInfos = contextInfos;
	}

	public Properties getContextKeys() {
		return contextKeys;
	}

	public void setContextKeys(Properties contextKeys) {
		this.contextKeys = contextKeys;
	}

	public long getLastSeqNumber() {
		return lastSeqNumber;
	}
	
	/**
	 * Pre-increments before returning, so from the initial -1 the first call returns 0 and the
	 * next returns 1; the new value stays in lastSeqNumber and is saved by getBasicConfiguration.
	 */
	public long getNextSeqNumber () {
		return ++lastSeqNumber;
	}

	public void setLastSeqNumber(long lastSeqNumber) {
		this.lastSeqNumber = lastSeqNumber;
	}
}
