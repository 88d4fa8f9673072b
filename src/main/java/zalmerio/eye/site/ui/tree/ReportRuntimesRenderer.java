/*
 * Builds the XML for a tree widget that shows one report as an open root item with one child item
 * per runtime. The constructor sorts the runtime array in place by descending running time.
 * getTreeXML then calls renderReportRuntimesList, which creates the tree element, gets the root
 * item from renderRootReport and appends one item per runtime from renderReportRuntime, checking
 * those whose id is in the selected set. Missing input, an exception or a skipped build each yield
 * a one-item error tree whose text is errorMsg.
 */
package zalmerio.eye.site.ui.tree;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.menu.MenuUtil;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class ReportRuntimesRenderer
{
    /**
     * The pattern comes from the htmlInputDateFormat property, falling back to month/day/year with
     * 24-hour time, and it formats every start, end and running time shown in the items.
     */
    protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

    public final static String XTREE_TAG = "tree";
    public final static String XTREE_ITEM_TAG= "item";
    public final static String ID_ATT = "id";
    public final static String TEXT_ATT = "text";
    public final static String IMAGE0_ATT = "im0";
    public final static String IMAGE1_ATT = "im1";
    public final static String IMAGE2_ATT = "im2";
    public final static String STYLE_ATT = "style";
    public final static String OPEN_ATT = "open";
    public final static String CALL_ATT = "call";
    public final static String CHILD_ATT = "child";
    public final static String NAME_ATT = "name";
    public final static String CHECKED_ATT = "checked";
    public final static String NO_CHECKBOX_ATT = "nocheckbox";
    public final static String ENABLE_RADIO_BUTTONS_ATT = "enableradiobuttons";
    public final static String DISABLED_ATT = "disabled";
    public final static String IMAGE_WIDTH_ATT = "imwidth";
    public final static String IMAGE_HEIGHT_ATT = "imheight";
    public final static String SELECTED_ATT = "select";
    String closeImg = MenuUtil.imageFolderClose;
    String openImg = MenuUtil.imageFolderOpen;


    protected Report root = null;
    protected ReportRuntime[] runtimes = null;
    protected HashSet selectedReportRuntimesSet = new HashSet();
    protected boolean treeNodeExists = false;
    protected String selectedRootId = "";
    protected String errorMsg = "";
    protected ReportRuntimesComparator comp = new ReportRuntimesComparator();

    public ReportRuntimesRenderer(Report root, ReportRuntime[] runtimes,
                                  HashSet selectedReportRuntimesSet)
    {
        this.root = root;
        this.runtimes = runtimes;
        // Sorting happens here, before getTreeXML is ever called, so a null array fails in this
        // constructor instead of reaching the empty-input check there; the caller's own array is
        // reordered as well.
        Arrays.sort(this.runtimes, comp);
        this.selectedReportRuntimesSet = selectedReportRuntimesSet;
    }


    public String getTreeXML()
    {
        // With no report or no runtimes the widget still receives a well-formed tree: a single
        // checkbox-less error item carrying this message.
        if(root == null || runtimes == null || runtimes.length == 0)
        {
            errorMsg = "No report runtimes were found.";
            return "<" + XTREE_TAG + " " + ID_ATT + "=\"0\">" +
                   "<" + XTREE_ITEM_TAG +
                   " " + ID_ATT + "=\"error\"" +
                   " aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\"" +
                   " " + TEXT_ATT + "=\"" + errorMsg + "\"" +
                   "/></tree>";
        }

        Document doc = null;
        Element elem = null;
        try
        {
            doc = XMLUtil.buildXml();
            // After setTreeNodeExists(true) nothing is built, elem stays null and the method ends
            // in the error branch below with the generic message.
            if (!treeNodeExists)
        {
            elem = renderReportRuntimesList(doc);
        }
        }
        catch(Exception exc)
        {
            // A message already set is kept; only a null or empty one is replaced by the generic
            // text.
            errorMsg = (errorMsg == null || errorMsg.length() == 0) ? "Failed to generate logs." : errorMsg;
            return "<" + XTREE_TAG + " " + ID_ATT + "=\"0\">" +
                   "<" + XTREE_ITEM_TAG +
                   " " + ID_ATT + "=\"error\"" +
                   " aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\"" +
                   " " + TEXT_ATT + "=\"" + errorMsg + "\"" +
                   "/></tree>";
        }

        if (elem != null)
    {
        return XMLUtil.getXml(elem, true);
    }
    else
    {
        errorMsg = (errorMsg == null || errorMsg.length() == 0) ? "Failed to generate logs" : errorMsg;
        return "<" + XTREE_TAG + " " + ID_ATT + "=\"0\">" +
               "<" + XTREE_ITEM_TAG +
               " " + ID_ATT + "=\"error\"" +
               " aCol=\"#FF0000\" nocheckbox=\"1\" im0=\"close2.gif\"" +
               " " + TEXT_ATT + "=\"" + errorMsg + "\"" +
               "/></tree>";
    }
  }


    /**
     * The root item is open, flagged as having children and given no checkbox, so only runtime
     * items can be checked; its id and text come from the report.
     */
    protected Element renderRootReport(Document doc)
    {
        Element elem = null;

        elem = doc.createElement(XTREE_ITEM_TAG);
        elem.setAttribute(ID_ATT, root.getId());
        elem.setAttribute(TEXT_ATT, root.getReportName());
        elem.setAttribute(CHILD_ATT, "1");
        elem.setAttribute(OPEN_ATT, "true");
        elem.setAttribute(IMAGE0_ATT, closeImg);
        elem.setAttribute(IMAGE1_ATT, openImg);
        elem.setAttribute(IMAGE2_ATT, closeImg);
        elem.setAttribute(NO_CHECKBOX_ATT, "1");

        return elem;
    }


    /**
     * The returned tree element has id 0 and holds only the root item. Runtimes are appended in
     * the sorted array order, and null entries are skipped because renderReportRuntime returns
     * null for them.
     */
    protected Element renderReportRuntimesList(Document doc)
    {
        Element elem = null;

        elem = doc.createElement(XTREE_TAG);
        elem.setAttribute(ID_ATT, "0");

        Element rootElem = renderRootReport(doc);

        ReportRuntime runtime = null;
        Element e = null;
        for (int i = 0; i < runtimes.length; i++)
        {
            runtime = runtimes[i];
            e = renderReportRuntime(runtime, doc);
            if (e != null)
            {
                rootElem.appendChild(e);
            }
        }

        elem.appendChild(rootElem);

        return elem;
    }


    protected Element renderReportRuntime(ReportRuntime runtime, Document doc)
    {
        Element elem = null;

        if(runtime == null)
        {
            return null;
        }

        String id = runtime.getId();

        // A value of -1 marks an unknown time: the running time then becomes empty text, and an
        // unknown start or end becomes N/A.
        String generationTime = (runtime.getRunningTime() == -1) ? ""
                                : dateFormat.format(new Date(runtime.getRunningTime()));
        String startTime = (runtime.getStartTime() == -1) ? "N/A" : dateFormat.format(new Date(runtime.getStartTime()));;
        String endTime = (runtime.getEndTime() == -1) ? "N/A" : dateFormat.format(new Date(runtime.getEndTime()));;
        
        String name = null;
        // The label is the start-end range only when both are known. For example, a known start
        // with end -1 gives endTime N/A, so the label is the formatted running time, or empty text
        // if that is -1 too.
        if(startTime.equals("N/A") || endTime.equals("N/A"))
        {
            name = generationTime;
        }
        else
        {
            name = startTime + " - " + endTime;
        }

        elem = doc.createElement(XTREE_ITEM_TAG);
        elem.setAttribute(ID_ATT, id);
        elem.setAttribute(TEXT_ATT, name);

        // Selection matches on the id string; a null set leaves every item unchecked.
        if (selectedReportRuntimesSet != null && selectedReportRuntimesSet.contains(id))
        {
            elem.setAttribute(CHECKED_ATT, "1");
        }

        elem.setAttribute(IMAGE0_ATT, closeImg);
        elem.setAttribute(IMAGE1_ATT, openImg);
        elem.setAttribute(IMAGE2_ATT, closeImg);

        return elem;
    }


    public void setSelectedRootId(String selectedRootId)
    {
        this.selectedRootId = selectedRootId;
    }

    public void setTreeNodeExists(boolean treeNodeExists)
    {
        this.treeNodeExists = treeNodeExists;
    }

    /**
     * Orders runtimes by descending running time with null entries last, so the largest time is
     * rendered first.
     */
    private class ReportRuntimesComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 == null || o2 == null)
            {
                return (o1 == o2) ? 0 : ((o1 == null) ? 1 : -1);
            }
            // Example: o1 with running time 100 and o2 with 300 give diff 300 - 100 = 200, so
            // compare returns 1 and the 300 runtime sorts first.
            long diff = ((ReportRuntime)o2).getRunningTime() - ((ReportRuntime)o1).getRunningTime();
            // The long difference is reduced to -1, 0 or 1 rather than cast to int, which could
            // drop its high bits and flip the sign.
            return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
        }
    }
}
