/*
 * Maps integer transformer type codes to fully qualified class names in a static table, and builds
 * a Transformer for a code by loading that class reflectively and calling its no-argument
 * constructor. getTransformaerByType looks up the name, hands it to loadTransformaerByClass, and
 * stamps the type code onto the new instance so it can be read back with getType. Every failure is
 * logged and turned into a null result: an unknown code, a blank name, a class that cannot be
 * loaded or built, or a class that is not a Transformer. A main method runs a tab-delimited
 * transformation of a whole data file.
 */
package zalmerio.eye.data.transform;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;

public class TransformationFactory {

	/**
	 * Raw Hashtable keyed by the TRAN_TYPE_* Integers. It is filled once in the static block
	 * before any lookup, and this class only reads it afterwards.
	 */
	private static Hashtable transType = new Hashtable();

	/**
	 * Lookups go through Integer.equals and hashCode, so a caller passing new Integer(4) still
	 * finds the tab-delimited entry.
	 */
	public static final Integer TRAN_TYPE_FILE = new Integer(0);
	public static final Integer TRAN_TYPE_XML = new Integer(1);
	public static final Integer TRAN_TYPE_CSV = new Integer(2);
	public static final Integer TRAN_TYPE_PDF = new Integer(3);
	public static final Integer TRAN_TYPE_TAB = new Integer(4);
	public static final Integer TRAN_TYPE_SQL = new Integer(5);
	public static final Integer TRAN_TYPE_CUSTOM = new Integer(6);
	public static final Integer TRAN_TYPE_SIMPLE_TEXT = new Integer(7);
	public static final Integer TRAN_TYPE_JSON = new Integer(8);

	static {
		transType.put(TRAN_TYPE_FILE,
				"zalmerio.eye.data.transform.PlainTransformer");
		transType.put(TRAN_TYPE_XML,
				"zalmerio.eye.data.transform.XMLTransformer");
		transType
				.put(TRAN_TYPE_CSV, "zalmerio.eye.data.transform.CSVTransformer");
		transType.put(TRAN_TYPE_PDF, "zalmerio.eye.data.transform.");
		transType.put(TRAN_TYPE_TAB,
				"zalmerio.eye.data.transform.TabDelimTransformer");
		transType.put(TRAN_TYPE_SQL,
				"zalmerio.eye.data.transform.SQLTransformer");
		transType.put(TRAN_TYPE_CUSTOM,
				"zalmerio.eye.data.transform.CustomTransformer");
		transType.put(TRAN_TYPE_SIMPLE_TEXT,
				"zalmerio.eye.data.transform.SimpleTextTransformer");
		transType.put(TRAN_TYPE_JSON,
				"zalmerio.eye.data.transform.JSONTransformer");
	}

	static Logger log = Logger.getLogger(TransformationFactory.class);

	/**
	 * An unmapped code gives a null name, which loadTransformaerByClass rejects, so the caller
	 * gets null.
	 */
	public static Transformer getTransformaerByType(Integer type) {
		String cls = (String) transType.get(type);
		Transformer t = loadTransformaerByClass(cls);
		if (t != null) {
			t.setType(type);
		}
		return t;
	}

	public static Transformer getTransformaerByClass(String className) {
		return null;

	}

	private static Transformer loadTransformaerByClass(String className) {
		try {
			if (className == null || className.trim().equals("")) {
				log.error("No such class for transformer:" + className);
				return null;
			}

			// The class is loaded through this factory's own class loader, and newInstance needs
			// an accessible no-argument constructor. Any exception from loading or construction is
			// caught below and logged.
			Object obj = TransformationFactory.class.getClassLoader()
					.loadClass(className).newInstance();

			if (obj == null) {
				log.error("Didnt load transformer:" + className);
				return null;
			}
			if (obj instanceof Transformer) {
				return (Transformer) obj;
			}
			log.error(className + " Is not transformer class.");
			return null;
		} catch (Exception e) {
			log.error("Failed to load Transfrmer:", e);
		}
		return null;
	}

	/**
	 * Binds the tab-delimited transformer to the log manager for a fixed id, then transforms the
	 * whole data file.
	 */
	public static void main(String[] args) throws Exception {
		String id = "Client_Log_1023870655";
		LogBrowsingManager lbm = SiteManagment.getInstance()
				.getLogBrowserManager(id);
		Transformer tran = TransformationFactory
				.getTransformaerByType(TRAN_TYPE_TAB);
		tran.setLogBrowsingManager(lbm);
		tran.transformAllDataFile();
	}
}
