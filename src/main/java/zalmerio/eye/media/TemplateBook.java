/*
 * Keeps a persistent set of Media templates keyed by id. Construction loads them from
 * templateBook.xml under the configured root path, and each add or remove rewrites that file.
 * Loading builds every Media element under the TemplateBook element through Configurator, and
 * saving serializes every template back under one TemplateBook element. getInstance builds a new
 * book and rereads the file each time, so separate instances see each other's changes only after a
 * save and a fresh load.
 */
package zalmerio.eye.media;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class TemplateBook implements XmlCofingFile {
    protected transient Logger log = Logger.getLogger(getClass());
    /**
     * Hashtable rejects null keys, so a loaded Media whose id is null throws NullPointerException,
     * which loadTemplateBook catches and logs, skipping the remaining entries.
     */
    Hashtable idToTemplate = null;
    public final String TEMPLATE_BOOK_TAG = "TemplateBook";
    public final String TEMPLATE_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/templateBook.xml";

    public TemplateBook() {
        idToTemplate = new Hashtable();
        loadTemplateBook();
    }

    public static TemplateBook getInstance() {
        return new TemplateBook();
    }


    public List getAllAccountList() {
        return getAccountsByFilter(null);
    }

    /**
     * A null filter returns every template. The order follows Hashtable key enumeration, which is
     * unspecified, and the returned LinkedList is new, so changes to it do not touch the book.
     */
    public List getAccountsByFilter(MediaFilter filter) {
        Media med = null;
        LinkedList templatesToGo = new LinkedList();
        Enumeration enumeration = idToTemplate.keys();
        Object obj = null;
        while (enumeration.hasMoreElements()) {
            obj = enumeration.nextElement();
            med = (Media) idToTemplate.get(obj);
            if (filter == null) {
                templatesToGo.add(med);
                continue;
            }
            if (filter.isAccepted(med)) {
                templatesToGo.add(med);
            }
        } //while
        return templatesToGo;
    }


    /**
     * A null or empty id is replaced by the current time in milliseconds as a decimal string and
     * written back to the media. An existing id is overwritten, and every call rewrites the whole
     * file.
     */
    public void addTemplate(Media med) {
        if (med == null) {
            return;
        }
        String id = med.getId();
        if (id == null || id.equals("")) {
            id = String.valueOf(System.currentTimeMillis());
            med.setId(id);
        }
        idToTemplate.put(id, med);
        saveTemplateBook();
    }

    public boolean exsit(String id) {
        if (id == null) {
            return false;
        }
        if (idToTemplate.containsKey(id)) {
            return true;
        }
        return false;
    }

    public Media getTemplateById(String id) {
        if (id == null) {
            return null;
        }
        return (Media) idToTemplate.get(id);
    }

    public void removeTemplate(String id) {
        if (id == null) {
            return;
        }
        Object obj = idToTemplate.get(id);
        if (obj == null) {
            return;
        }
        idToTemplate.remove(id);
        saveTemplateBook();
    }


    /**
     * Any failure, such as an unwritable file, is logged and not rethrown, so callers cannot tell
     * the save failed.
     */
    public void saveTemplateBook() {

        try {
            Document doc = XMLUtil.buildXml();
            Element elem = getConfiguration(doc);
            doc.appendChild(elem);
            XMLUtil.saveXml(doc, new File(TEMPLATE_FILE));
        } catch (Exception e) {
            log.error("Failed to save template book", e);
        }
    }

    public void loadTemplateBook() {
        loadTemplateBook(new File(TEMPLATE_FILE));
    }


    /**
     * Only the first TemplateBook element is read; with none, item(0) is null and setConfiguration
     * returns without loading. Entries merge into the existing map instead of replacing it.
     */
    public void loadTemplateBook(File source) {
        try {
            Document doc = XMLUtil.parseXML(source.getAbsolutePath());
            NodeList nl = doc.getElementsByTagName(TEMPLATE_BOOK_TAG);
            setConfiguration((Element) nl.item(0));
        } catch (Exception e) {
            log.error("Failed to load template book", e);
        }
    }

    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }

        // getElementsByTagName searches all descendants, so nested Media elements also become
        // templates; a null result from Configurator is skipped.
        NodeList nodes = elem.getElementsByTagName("Media");
        Element el = null;
        Object obj = null;
        Media med = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            el = (Element) nodes.item(i);
            obj = Configurator.createInstance(el);
            if (obj != null) {
                med = (Media) obj;
                med.setConfiguration(el);
                idToTemplate.put(med.getId(), med);
            }//if
        }//for
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(TEMPLATE_BOOK_TAG);

        Media med = null;
        Element ae = null;
        Enumeration enumeration = idToTemplate.keys();
        Object obj = null;
        while (enumeration.hasMoreElements()) {
            obj = enumeration.nextElement();
            med = (Media) idToTemplate.get(obj);
            ae = med.getConfiguration(doc);
            elem.appendChild(ae);
        }//while
        return elem;
    }
}
