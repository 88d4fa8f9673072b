/*
 * Turns a line-oriented log source into a stream of XML elements that have one configured tag
 * name. A forward read scans up to about a thousand lines for a start tag. It gathers lines until
 * the start tag closes with "/>" or the matching closing tag appears. It then escapes bare
 * ampersands outside CDATA and parses the text into a DOM Element with one DocumentBuilder that
 * all reads share. A backward read finds the nearest earlier end tag, or a self-closing start tag,
 * and rebuilds the element in document order. Positioning, references, size and updates are passed
 * to the wrapped source, which setConfiguration builds from a nested DataSource element and may
 * combine with an offline store.
 */
package zalmerio.eye.data.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class XMLElementDataSource extends LogDataSource {
    private static final long serialVersionUID = -9120067598295826100L;
    /**
     * Joins the gathered lines of one element, so a multi-line element keeps its line breaks.
     */
    protected static final String LINE_SEP = System.getProperty("line.separator");
    /**
     * Bounds the forward search for a start tag and the backward search for an element boundary.
     * Counting begins at zero and the test comes before the increment, so up to 1002 lines are
     * read before giving up.
     */
    private static final int MAX_LINES_FOR_LOOKING = 1000;
    /**
     * Non-greedy and DOTALL, so one match runs from "<![CDATA[" across line breaks to the first
     * "]]>" after it.
     */
    protected static Pattern cdataPat = Pattern.compile("<!\\[CDATA\\[.*?\\]\\]>", Pattern.DOTALL);
    /**
     * Matches a named entity such as "&lt;" or "&amp;", which getValidXmlString leaves alone.
     */
    protected static Pattern ampPat = Pattern.compile("\\&\\w+;", 0);

    public static final String TAG_NAME_ATT = "tagName";

    /**
     * Wrapped line source. Every read and every positioning call goes to it, so it must be set
     * before any of them.
     */
    protected LogDataSource ds;
    protected DocumentBuilder builder;
    protected String elementTagName;
    protected String encoding;

    protected boolean dataStoreCollectionMode = false;

    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * If the builder can't be created, the error is logged and builder stays null. Each later
     * parse then throws inside its try block, and elements come back as escaped text instead of
     * Elements.
     */
    public XMLElementDataSource() {
        try {
            this.builder = XMLUtil.createDocumentBuilder();
        }
        catch (Exception e) {
            log.error("Failed on create document ", e);
        }
    }

    public void dispose() {
    }

    /**
     * The nested source is wrapped in a MultiLogDataSource with a StoreDataSource only when the
     * request has an id, asks for offline data and the store manager is enabled. A failed store
     * update is logged and the wrapping goes ahead anyway. If the nested source can't be created,
     * ds is left as it was.
     */
    public void setConfiguration(Element elem, LbmRequest lbmRequest) {
        super.setConfiguration(elem, lbmRequest);
        LogDataSource lds;
        Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
        if (dataElem != null) {
            lds = (LogDataSource) Configurator.createInstance("DATA_SOURCE", dataElem);
            if (lds != null) {
                lds.setConfiguration(dataElem, lbmRequest);
                if (lbmRequest != null && lbmRequest.getLbmId() != null && lbmRequest.isUseOfflineDataSource()) {
                    if (ZalmerioDataStoreManager.getInstance().isEnabled()) {
                        StoreDataSource sds = StoreDataSource.createStoreDataSource(lbmRequest);
                        if(lbmRequest.isDoUpdate()){
                            try {
                                sds.update();
                            } catch (Exception e) {
                                log.error("Failed to update StoreDataSource for lbm " + lbmRequest.getLbmId(), e);
                            }
                        }
                        MultiLogDataSource mlds = new MultiLogDataSource(lbmRequest.getLbmId(), lds, sds, lbmRequest.isUseOnlineDataSource(), lbmRequest.isUseOfflineDataSource());
                        lds = mlds;
                    }
                }
                this.setDataSource(lds);
            }
            else {
                log.error("Can't find multi files data source for element " + dataElem);
            }
        }
        // An empty or missing tagName attribute keeps the current tag name.
        String str = elem.getAttribute("tagName");
        if (str != null && str.length() > 0) {
            this.setElementTagName(str);
        }
    }

    /**
     * Needs ds to be set, since its configuration is nested into this element.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.appendChild(this.ds.getConfiguration(doc));
        elem.setAttribute("tagName", this.getElementTagName());
        return elem;
    }

    public void setElementTagName(String name) {
        this.elementTagName = name;
    }

    public String getElementTagName() {
        return this.elementTagName;
    }

    /**
     * The encoding is copied only from a MultiFilesDataSource. Any other source leaves the
     * previous value in place.
     */
    public void setDataSource(LogDataSource ds) {
        this.ds = ds;
        if (ds instanceof MultiFilesDataSource) {
            this.setEncoding(((MultiFilesDataSource) ds).getEncoding());
        }
    }

    public LogDataSource getDataSource() {
        return this.ds;
    }

    /**
     * References are those of the wrapped source. A ref from getRef here points at a line of ds,
     * not at an element boundary.
     */
    public void goToByRef(DataReference ref) throws Exception {
        this.ds.goToByRef(ref);
    }

    public void goEnd() throws Exception {
        this.ds.goEnd();
    }

    public String getName() {
        return "Xml Data Source";
    }

    public String getID() {
        return "XMLElementDataSource";
    }

    protected String getInstanceKey() {
        return "XMLElementDataSource";
    }

    public DataReference getRef() throws Exception {
        return this.ds.getRef();
    }

    public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
        return this.ds.getMedianRef(from, to);
    }

    public Comparator getDataRefComparator() {
        return this.ds.getDataRefComparator();
    }

    public void goStart() throws Exception {
        this.ds.goStart();
    }

    /**
     * Reads forward from the current position of ds and returns the next element, or null if none
     * starts within the search bound or the data ends before it closes.
     */
    public LogDataSourceResult nextLogResult() throws Exception {
        LogDataSourceResult result = null;
        LogDataSourceResult tmp = null;
        StringBuffer buffer = new StringBuffer();
        String line = null;
        int count = 0;

        // A result whose value is null is skipped, but it still counts toward the search bound.
        while ((tmp = this.ds.nextLogResult()) != null) {
            line = (String) tmp.getValue();
            if (line != null) {
                int index = line.indexOf("<" + this.getElementTagName());
                boolean findStart = index >= 0;
                if (findStart) {
                    // A match counts only if the name is followed by a space or '>' or ends the
                    // line. For tag "event", "<event id='1'>" matches, while "<events>" and
                    // "<event\t" do not.
                    int endIndex = index + this.getElementTagName().length() + 1;
                    if (endIndex < line.length()) {
                        char c = line.charAt(endIndex);
                        if (c != 32 && c != 62) {
                            findStart = false;
                        }
                    }
                }

                if (findStart) {
                    // Text before the start tag on the same line is dropped.
                    line = line.substring(index, line.length());
                    tmp.setValue(line);
                    result = tmp;
                    break;
                }
            } else {
                tmp = null;
            }

            line = null;
            if (count++ > MAX_LINES_FOR_LOOKING) {
                tmp = null;
                break;
            }
        }

        int index;
        String endLine;
        if (result != null) {
            boolean findEndFirstTag = false;
            // Appends lines until one holds a '>' after its first character. If that '>' closes
            // "/>", the element is complete, and the text through "/>" is appended. Otherwise the
            // loop stops without appending that line, which stays in tmp so the end-tag search
            // below appends it. A '>' at position 0 does not count, so that line is appended and
            // the scan goes on.
            for (; tmp != null; tmp = this.ds.nextLogResult()) {
                line = (String) tmp.getValue();
                if (line != null) {
                    index = line.indexOf(">");
                    if (index > 0) {
                        if (line.charAt(index - 1) == '/') {
                            index++;
                            endLine = line.substring(0, index);
                            findEndFirstTag = true;
                            this.appendLine(endLine, buffer);
                            if (index < line.length()) {
                                line = line.substring(index, line.length());
                                tmp.setValue(line);
                            }
                        }
                        break;
                    }

                    this.appendLine(line, buffer);
                }
            }

            if (!findEndFirstTag) {
                for (; tmp != null; tmp = this.ds.nextLogResult()) {
                    line = (String) tmp.getValue();
                    if (line != null) {
                        // Offset 2 covers "</". A longer name such as "</events" sends the search
                        // to the next occurrence on the same line, so "</events></event>" still
                        // ends the element.
                        index = line.indexOf("</" + this.getElementTagName());
                        boolean findEnd = false;

                        while (index != -1) {
                            int endIndex = index + this.getElementTagName().length() + 2;
                            // closing tag name reaches the end of the line
                            if (endIndex >= line.length()) {
                                findEnd = true;
                                break;
                            }

                            char c = line.charAt(endIndex);
                            if (c == 32 || c == 62) {
                                findEnd = true;
                                break;
                            }

                            index = line.indexOf("</" + this.getElementTagName(), index + 1);
                        }

                        if (findEnd) {
                            // Text after the closing tag's '>' is dropped.
                            index = line.indexOf(">", index) + 1;
                            line = line.substring(0, index);
                            this.appendLine(line, buffer);
                            break;
                        }

                        this.appendLine(line, buffer);
                    }
                }
            }

            // The data ran out before the element closed, so nothing is returned.
            if (tmp == null) {
                result = null;
            }
        }

        XMLLogDataSourceResult xmlResult = null;
        if (result != null) {
            String elemStr = buffer.toString();
            if (elemStr.length() > 0) {
                elemStr = this.getValidXmlString(elemStr);
                // Bytes are UTF-8, the encoding the parser assumes when the text declares none.
                byte[] bytes = elemStr.getBytes("UTF-8");

                try {
                    // If parsing fails, the value stays the escaped text, so callers get either an
                    // Element or a String.
                    result.setValue(this.builder.parse(new ByteArrayInputStream(bytes)).getDocumentElement());
                } catch (Exception e) {
                    log.error("Error parsing XML element: - " + elemStr, e);
                    result.setValue(elemStr);
                }

                // result.copy writes the read's fields into the new XMLLogDataSourceResult, which
                // also keeps the escaped element text beside the parsed value.
                xmlResult = new XMLLogDataSourceResult();
                result.copy(xmlResult);
                xmlResult.setElementString(elemStr);
            }
        }

        return xmlResult;
    }

    /**
     * Scans backward for the element that ends nearest before the current position. It returns a
     * plain result whose value is an Element, the element text if parsing failed, or null if no
     * element is found.
     */
    public LogDataSourceResult prevLogResult() throws Exception {
        LogDataSourceResult result = null;
        LogDataSourceResult tmp = null;
        ArrayList list = new ArrayList();
        String line = null;
        int count = 0;

        while ((tmp = this.ds.prevLogResult()) != null) {
            line = (String) tmp.getValue();
            if (line != null && line.trim().length() > 0) {
                // The end marker is "/" plus the name, which a closing tag contains. It is checked
                // before the start tag, so a line such as "<event>x</event>" counts as an end
                // line, and its start is found again in the gathering loop below.
                int index = line.lastIndexOf("/" + this.getElementTagName());
                boolean findEnd = index >= 0;
                if (findEnd) {
                    int endIndex = index + this.getElementTagName().length() + 1;
                    if (endIndex < line.length()) {
                        char c = line.charAt(endIndex);
                        if (c != 32 && c != 62) {
                            findEnd = false;
                        }
                    }
                }

                if (findEnd) {
                    // The line is cut after the '>' that follows the marker. The break leaves tmp
                    // set, so the backward gathering loop below runs.
                    index = line.indexOf(">", index) + 1;
                    line = line.substring(0, index);
                    list.clear();
                    tmp.setValue(line);
                    break;
                }

                index = line.lastIndexOf("<" + this.getElementTagName());
                boolean findStart = index >= 0;
                if (findStart) {
                    int endIndex = index + this.getElementTagName().length() + 1;
                    if (endIndex < line.length()) {
                        char c = line.charAt(endIndex);
                        if (c != 32 && c != 62) {
                            findStart = false;
                        }
                    }
                }

                // A start tag with no end marker on its line makes a whole element only if it is
                // self-closing. The code reads forward to check, then returns to the saved
                // reference.
                if (findStart) {
                    StringBuffer buffer = new StringBuffer();
                    tmp.setValue(line.substring(index, line.length()));
                    result = tmp;
                    DataReference ref = this.ds.getRef();

                    boolean firstTime;
                    String endLine;
                    for (firstTime = true; tmp != null; tmp = this.ds.nextLogResult()) {
                        line = (String) tmp.getValue();
                        if (line != null) {
                            index = line.indexOf(">");
                            if (index > 0) {
                                if (line.charAt(index - 1) == '/') {
                                    ++index;
                                    endLine = line.substring(0, index);
                                    this.appendLine(endLine, buffer);
                                    if (index < line.length()) {
                                        line = line.substring(index, line.length());
                                        tmp.setValue(line);
                                    }
                                    break;
                                }

                                // A '>' that is not "/>" means the start tag is not self-closing.
                                // The result is dropped and the look-ahead stops here.
                                result = null;
                                break;
                            }

                            this.appendLine(line, buffer);
                        }

                        // On the first pass only, one extra forward read is made and its result
                        // discarded before the loop's own read.
                        if (firstTime) {
                            this.ds.nextLogResult();
                            firstTime = false;
                        }
                    }

                    // A look-ahead that ran out of data keeps only the start line as the value.
                    if (tmp != null && result != null) {
                        result.setValue(buffer.toString());
                    }

                    tmp = null;
                    // The position goes back to where it was before the look-ahead. A rejected
                    // start tag resumes the backward scan from there, and the continue skips the
                    // bound count.
                    this.ds.goToByRef(ref);
                    if (result == null) {
                        continue;
                    }
                    break;
                }
            }

            if (count++ > MAX_LINES_FOR_LOOKING) {
                tmp = null;
                break;
            }
        }

        // Moves backward from the end line and stacks each line until one holds a valid start tag.
        // This loop has no line bound. A null value or the start of the data leaves result null.
        while (tmp != null) {
            line = (String) tmp.getValue();
            if (line == null) {
                tmp = null;
            } else {
                int index = line.lastIndexOf("<" + this.getElementTagName());
                boolean findStart = index >= 0;
                if (findStart) {
                    int endIndex = index + this.getElementTagName().length() + 1;
                    if (endIndex < line.length()) {
                        char c = line.charAt(endIndex);
                        if (c != 32 && c != 62) {
                            findStart = false;
                        }
                    }
                }

                if (!findStart) {
                    list.add(line);
                    tmp = this.ds.prevLogResult();
                } else {
                    line = line.substring(index, line.length());
                    StringBuffer buffer = new StringBuffer(line);

                    // The stack holds lines from last to first. Reading it in reverse after the
                    // start line restores document order, with the end line appended last.
                    for (int i = list.size(); --i >= 0; this.appendLine(list.get(i).toString(), buffer)) {

                    }

                    tmp.setValue(buffer.toString());
                    result = tmp;
                    break;
                }
            }
        }

        if (result != null) {
            String elemStr = (String) result.getValue();
            if (elemStr.length() > 0) {
                elemStr = this.getValidXmlString(elemStr);
                byte[] bytes = elemStr.getBytes("UTF-8");

                try {
                    result.setValue(this.builder.parse(new ByteArrayInputStream(bytes)).getDocumentElement());
                } catch (Exception e) {
                    log.error("Error parsing XML element: - " + elemStr, e);
                    result.setValue(elemStr);
                }
            }
        }

        return result;
    }

    /**
     * Adds the separator only between lines, so the text never starts with a line break.
     */
    private void appendLine(String line, StringBuffer buffer) {
        if (buffer.length() > 0) {
            buffer.append(LINE_SEP);
        }

        buffer.append(line);
    }

    public File[] getDataAsFiles() {
        return this.ds.getDataAsFiles();
    }

    public DataReferenceBuilder getDataReferenceBuilder() {
        return this.ds.getDataReferenceBuilder();
    }

    public void update() throws Exception {
        this.ds.update();
    }

    public JobStatus getJobStatus() {
        // No job status is reported.
        return null;
    }

    /**
     * The mode is also passed to the wrapped source when one is set.
     */
    public void setDataViewMode(int dataViewMode) {
        super.setDataViewMode(dataViewMode);
        if (this.ds != null) {
            this.ds.setDataViewMode(dataViewMode);
        }

    }

    /**
     * Reads the next element from the given source instead of ds, with the same start-tag search
     * and bound. The result is returned as is, not wrapped with its element text. Only the first
     * "</"+name on each line is tested. If a longer name follows it, that line is appended and the
     * search goes on to the next line.
     */
    public LogDataSourceResult nextLogResult(LogDataSource fds) throws Exception {
        LogDataSourceResult result = null;
        LogDataSourceResult tmp = null;
        StringBuffer buffer = new StringBuffer();
        String line = null;
        int count = 0;

        while ((tmp = fds.nextLogResult()) != null) {
            line = (String) tmp.getValue();
            if (line != null) {
                int index = line.indexOf("<" + this.getElementTagName());
                boolean findStart = index >= 0;
                if (findStart) {
                    int endIndex = index + this.getElementTagName().length() + 1;
                    if (endIndex < line.length()) {
                        char c = line.charAt(endIndex);
                        if (c != ' ' && c != '>') {
                            findStart = false;
                        }
                    }
                }

                if (findStart) {
                    line = line.substring(index, line.length());
                    tmp.setValue(line);
                    result = tmp;
                    break;
                }
            } else {
                tmp = null;
            }

            line = null;
            if (count++ > MAX_LINES_FOR_LOOKING) {
                tmp = null;
                break;
            }
        }

        int index;
        String endLine;
        if (result != null) {
            boolean findEndFirstTag = false;
            for (; tmp != null; tmp = fds.nextLogResult()) {
                line = (String) tmp.getValue();
                if (line != null) {
                    index = line.indexOf(">");
                    if (index > 0) {
                        if (line.charAt(index - 1) == '/') {
                            ++index;
                            endLine = line.substring(0, index);
                            findEndFirstTag = true;
                            this.appendLine(endLine, buffer);
                            if (index < line.length()) {
                                line = line.substring(index, line.length());
                                tmp.setValue(line);
                            }
                        }

                        break;
                    }

                    this.appendLine(line, buffer);
                }
            }

            if (!findEndFirstTag) {
                while (tmp != null) {
                    line = (String) tmp.getValue();
                    if (line != null) {
                        index = line.indexOf("</" + this.getElementTagName());
                        boolean findEnd = index >= 0;
                        if (findEnd) {
                            int endIndex = index + this.getElementTagName().length() + 2;
                            if (endIndex < line.length()) {
                                char c = line.charAt(endIndex);
                                if (c != ' ' && c != '>') {
                                    findEnd = false;
                                }
                            }
                        }

                        if (findEnd) {
                            index = line.indexOf(">", index) + 1;
                            line = line.substring(0, index);
                            this.appendLine(line, buffer);
                            break;
                        }

                        this.appendLine(line, buffer);
                    }

                    tmp = fds.nextLogResult();
                }
            }

            if (tmp == null) {
                result = null;
            }
        }

        if (result != null) {
            String elemStr = buffer.toString();
            if (elemStr.length() > 0) {
                elemStr = this.getValidXmlString(elemStr);
                byte[] bytes = elemStr.getBytes("UTF-8");

                try {
                    result.setValue(this.builder.parse(new ByteArrayInputStream(bytes)).getDocumentElement());
                } catch (Exception e) {
                    log.error("Error parsing XML element: - " + elemStr, e);
                    result.setValue(elemStr);
                }
            }
        }

        return result;
    }

    public long getSize() {
        return this.ds.getSize();
    }

    /**
     * Escapes each bare '&' as "&amp;" so the builder can parse it. Text inside CDATA and entities
     * such as "&lt;" stay as they are. "a & b &lt; c" becomes "a &amp; b &lt; c".
     */
    public String getValidXmlString(String elemStr) {
        // Null, empty or ampersand-free text is returned unchanged.
        if (elemStr != null && elemStr.length() != 0) {
            if (elemStr.indexOf("&") == -1) {
                return elemStr;
            } else {
                // Split by the pattern, the pieces come out as text, match, text and so on, so odd
                // indexes are the CDATA sections. Each section ends at its own first "]]>", so
                // text between two sections is escaped as well.
                String[] cdataTokens = ZalmerioUtil.splitByRegExp(cdataPat, elemStr);
                StringBuffer buffer = new StringBuffer();

                for (int i = 0; i < cdataTokens.length; ++i) {
                    if (i % 2 == 1) {
                        buffer.append(cdataTokens[i]);
                    } else {
                        // Inside text between CDATA sections, odd pieces are named entities kept
                        // as they are, and even pieces have every '&' escaped.
                        String[] tokens = ZalmerioUtil.splitByRegExp(ampPat, cdataTokens[i]);

                        for (int j = 0; j < tokens.length; ++j) {
                            if (j % 2 == 1) {
                                buffer.append(tokens[j]);
                            } else {
                                // Entities with digits only, such as "&#38;", do not match \w+;
                                // their '&' is escaped too.
                                buffer.append(tokens[j].replaceAll("\\&", "&amp;"));
                            }
                        }
                    }
                }

                return buffer.toString();
            }
        } else {
            return elemStr;
        }
    }

    public void clearCpuLimit() {
        this.ds.clearCpuLimit();
    }

    public void setCpuLimit(CPULimitation cpuLimit) {
        this.ds.setCpuLimit(cpuLimit);
    }

    public boolean isDataStoreCollectionMode() {
        return dataStoreCollectionMode;
    }

    public void setDataStoreCollectionMode(boolean dataStoreCollectionMode) {
        this.dataStoreCollectionMode = dataStoreCollectionMode;
    }
}
