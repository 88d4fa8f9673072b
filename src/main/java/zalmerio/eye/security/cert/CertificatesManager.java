package zalmerio.eye.security.cert;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * This class is responsible for managing the XPLG509Certificate certificates
 * and their pkcs12 files.
 * 
 */

public class CertificatesManager implements XmlCofingFile {
	/**
	 * Logger for this class
	 */
	static Logger log = Logger.getLogger(CertificatesManager.class);

	/**
	 * The variable idToXPCert holds the certificates as values and their ids
	 * as keys.
	 */
	Hashtable idToXPCert = null;
	/**
	 * Tag of the root element that getConfiguration writes and loadCertificatesManager looks up;
	 * changing it makes existing certificates.xml files unreadable.
	 */
	public final String XPO_CERT_MANAGER_TAG = "CertificatesManager";
	public final String XPO_CERT_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/cert/certificates.xml";
	/**
	 * Each certificate gets its own subdirectory named by its id under this directory, holding a
	 * single keystore.pfx.
	 */
	public final String XPO_CERT_DIR = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/cert/";

	/************ CONSTRUCTORS * ******************/

	private CertificatesManager() {
		// Every instance starts empty and reads the whole certificates file from disk, so changes
		// made through one instance are not seen by another until it is rebuilt.
		this.idToXPCert = new Hashtable();
		loadCertificatesManager();
	}

	public static CertificatesManager getInstance() {
		// A new manager, and a new file read, on every call; callers that keep one instance keep a
		// snapshot.
		return new CertificatesManager();
	}

	/***********************************************************************
	 * addCertificate: adds the certificate to the manager, assigning a new id
	 * if it has none, copies its pkcs12 file and saves the configuration.
	 * 
	 * @param cert
	 * @param pkcs12 
	 **********************************************************************/
	public void addCertificate(XPLG509Certificate cert, File pkcs12) {
		if (cert == null) {
			return;
		}

		// a missing id means this is a new XPLG509Certificate
		String id = cert.getId();
		// Ids are milliseconds since the epoch, so two certificates added within the same
		// millisecond get the same id and the second replaces the first, both in the table and in
		// its keystore directory.
		if (id == null || id.equals("")) {
			id = String.valueOf(System.currentTimeMillis());
			cert.setId(id);

		}
		// update the certificate manager.
		this.idToXPCert.put(id, cert);
		// The pkcs12 file is copied before the XML is saved; if the copy fails, the exception is
		// only printed and the certificate is still saved without a keystore.
		createCertificateFiles(cert, pkcs12);
		saveCertificates();
	}

	/***********************************************************************
	 * exsit: returns whether a certificate with the given id is managed.
	 * 
	 * @param id
	 ***********************************************************************/
	public boolean exsit(String id) {
		if (id == null) {
			return false;
		}
		if (this.idToXPCert.containsKey(id)) {
			return true;
		} else {
			return false;
		}
	}

	/***********************************************************************
	 * getXPLG509CertificateById:
	 * 
	 * @param id
	 ***********************************************************************/
	public XPLG509Certificate getXPLG509CertificateById(String id) {
		if (id == null) {
			return null;
		}
		return (XPLG509Certificate) this.idToXPCert.get(id);

	}

	/***********************************************************************
	 * getAllXPLG509Certificates:
	 ***********************************************************************/

	public List getAllXPLG509Certificates() {
		// Returns a fixed-size snapshot of the values; adding to it throws, and later changes to
		// the manager are not reflected.
		return Arrays.asList(this.idToXPCert.values().toArray());
	}

	/***********************************************************************
	 * removeXPLG509Certificate:
	 * 
	 * @param id
	 ***********************************************************************/
	public void removeXPLG509Certificate(String id) {
		if (id == null) {
			return;
		}

		Object obj = this.idToXPCert.get(id);

		if (obj == null) {
			return;
		}

		// Order: the entry is dropped from the table before its files are deleted and the XML is
		// rewritten, so a failed file delete still leaves the certificate out of the saved
		// configuration.
		this.idToXPCert.remove(id);

		removeCertificateFiles(id);

		saveCertificates();
	}

	/***********************************************************************
	 * saveCertificates: save the certificates that are currently loaded in the
	 * manager.
	 ***********************************************************************/
	public void saveCertificates() {
		saveCertificates(new File(this.XPO_CERT_FILE), this.idToXPCert);
	}

	/***********************************************************************
	 * saveCertificates:
	 * 
	 * @param source
	 * @param table
	 ***********************************************************************/

	public void saveCertificates(File source, Hashtable table) {
		// Any failure is logged and swallowed; callers cannot tell whether the file was written.
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = this.getConfiguration(doc, table);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, source);

		} catch (Exception e) {
			CertificatesManager.log.error(
					"Failed to save XPLG509Certificate to " + source, e);
		}

	}

	/***********************************************************************
	 * loadCertificatesManager: used to load all the certificates from the
	 * configuration file
	 ***********************************************************************/

	public void loadCertificatesManager() {
		loadCertificatesManager(new File(this.XPO_CERT_FILE), this.idToXPCert);

	}

	/***********************************************************************
	 * loadCertificatesManager: used to load the certificates from a specific
	 * file into the given table.
	 * @param source
	 * @param table
	 ***********************************************************************/
	public void loadCertificatesManager(File source, Hashtable table) {
		try {
			Document doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc
					.getElementsByTagName(this.XPO_CERT_MANAGER_TAG);
			// Only the first CertificatesManager element is read; if there is none, item(0) is
			// null and setConfiguration returns without loading anything.
			this.setConfiguration((Element) nl.item(0), table);
		} catch (Exception e) {
			CertificatesManager.log.error("Failed to load certifictaess from "
					+ source, e);
		}

	}

	/***********************************************************************
	 * setConfiguration:
	 * @param elem
	 ***********************************************************************/

	@Override
	public void setConfiguration(Element elem) {
		this.setConfiguration(elem, this.idToXPCert);

	}

	public void setConfiguration(Element elem, Hashtable table) {
		if (elem == null) {
			return;
		}
		NodeList nodes = elem
				.getElementsByTagName(XPLG509Certificate.XCERT_TAG);
		Element el = null;
		XPLG509Certificate cert = null;
		// Called only for its side effect; the returned instance is not used.
		SiteManagment.getInstance();
		for (int i = 0; i < nodes.getLength(); i++) {
			el = (Element) nodes.item(i);
			cert = new XPLG509Certificate();
			cert.setConfiguration(el);
			//load the certificate and key of this certificate from its pkcs12 file.
			cert = loadCertificateAndKeyFromFiles(cert);
			// A duplicate id in the XML replaces the earlier entry, so the last element with a
			// given id wins.
			table.put(cert.getId(), cert);
			
		}
	}

	/***********************************************************************
	 * getConfiguration: will return the xml configuration of the managed
	 * certificates.
	 * 
	 * @param doc
	 ***********************************************************************/
	@Override
	public Element getConfiguration(Document doc) {
		return this.getConfiguration(doc, this.idToXPCert);
	}

	public Element getConfiguration(Document doc, Hashtable table) {
		Element elem = doc
				.createElement(this.XPO_CERT_MANAGER_TAG);

		XPLG509Certificate cert = null;
		Element te = null;
		
		// Hashtable key order is unspecified, so the order of elements in the saved XML can change
		// between saves.
		Enumeration enumeration = table.keys();
		
		Object obj = null;
		
		while(enumeration.hasMoreElements()){
			obj = enumeration.nextElement();
			cert = (XPLG509Certificate)table.get(obj);
			te = cert.getConfiguration(doc);
			elem.appendChild(te);
		}
		
		return elem;
	}

	/***********************************************************************
	 * 
	 * store the pkcs12 file of the certificate in its directory.
	 * 
	 * @param cert
	 * @param pkcs12
	 **********************************************************************/
	public void createCertificateFiles(XPLG509Certificate cert, File pkcs12) {

		
		try {
			File fp = new File(this.XPO_CERT_DIR, cert.getId());
			File cf = null;
			fp.mkdirs();//create the directory if it does not exist.
			cf = new File(fp, "keystore.pfx");			
			// The target file is created first so the copy has an existing file to overwrite.
			cf.createNewFile();
			FileUtil.copy(pkcs12, cf, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * load the certificate and the private key from the pkcs12 file and update
	 * the XPLG509Certificate object.
	 * @param cert
	 */
	public XPLG509Certificate loadCertificateAndKeyFromFiles(
			XPLG509Certificate cert) {

		// Result is discarded; this call has no effect here.
		cert.getCertificate();
		X509Certificate x509;
		RSAPrivateKey prv;
		KeyStore keystore;
		File fp;
		File cf;
		try {			
			fp = new File(this.XPO_CERT_DIR, cert.getId());
			cf = null;
			// Creates the directory even when only reading, so a missing keystore leaves an empty
			// directory behind.
			fp.mkdirs();//create the directory if it does not exist.
			cf = new File(fp, "keystore.pfx");		
			
			// generate certificate and key from pfx file.
			keystore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(cf)) {
				// A null password from the configuration throws NullPointerException here, which
				// is caught below and only logged.
				keystore.load(in, cert.getPKCS12Password()
						.toCharArray());
			}

			// The cast requires an RSA key; a keystore holding any other key type fails with
			// ClassCastException, is logged, and neither key nor certificate is set.
			prv = (RSAPrivateKey) keystore.getKey(cert
					.getPrivateKeyAlias(), cert.getKeyPassword()
					.toCharArray());
			x509 = (X509Certificate) keystore.getCertificate(cert.getCertAlias());
			cert.setKey(prv);
			cert.setCertificate(x509);
		} catch (Exception e) {
			log.error("Failed to load pkcs12 file ",e);
			e.printStackTrace();
		}

		return cert;
	}

	/**
	 * delete the pkcs12 file of the certificate and its directory
	 * 
	 * @param id
	 */
	private void removeCertificateFiles(String id) {
		File fp = new File(this.XPO_CERT_DIR, id);
		File cf = new File(fp, "keystore.pfx");
		
		// delete files and directory.
		cf.delete();		
		// File.delete only removes an empty directory, so any other file placed next to
		// keystore.pfx keeps the directory in place. Both results are ignored.
		fp.delete();
	}
	
	
	
	/**
	 * returns the path of the pkcs12 file of the given certificate id
	 * 
	 * @param certId
	 */	
	public String getPKCS12FileForId(String certId) {
		// Only builds the path; the file may not exist.
		File fp = new File(this.XPO_CERT_DIR, certId);
		File cf = new File(fp, "keystore.pfx");
				
		return cf.getAbsolutePath();
	}
}
