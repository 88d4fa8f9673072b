/*
 * Collects a report's name, description, time rule and cases for editing, and turns them back into
 * a report built from the SecurityCases template. setTehilaCasesFromData creates cases from
 * selection strings. setTehilaCasesIPData then finds each one again by its logId;filterId key to
 * set its IP indexes and severity, so these two calls must come in that order. buildReport numbers
 * the cases and hands them to the report.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ReportsManager;

public class TehilaReportBuilder
{
    public String name;
    public String description;
    public TehilaCase[] tcases;
    FilterCollection timeRule;
    /**
     * Maps logId + ";" + filterId to its case. A null filterId becomes the text null in the key,
     * and a later case with the same key replaces an earlier one.
     */
    HashMap logIdFilterToCase = new HashMap();
    
    public TehilaReportBuilder(){};

    
    public TehilaReportBuilder(TehilaSecurityReport report)
    {
        this.name = report.getReportName();
        this.description = report.getDescription();
        this.timeRule = report.getTimeRule();
        this.tcases = report.getThilaCases();
        for (int i = 0; i < this.tcases.length; i++)
        {
            logIdFilterToCase.put(tcases[i].logId + ";" + tcases[i].filterId,tcases[i]);
        }
    }
    
    public TehilaSecurityReport buildReport()
    {
        // The template object is taken from ReportsManager and filled in place, and getTcases()
        // must be non-null here. Each case gets its array position as its id, so three cases get
        // ids 0, 1 and 2, and these same objects stay shared with the builder.
        TehilaSecurityReport report = (TehilaSecurityReport) ReportsManager.getInstance().getReportTemplateById("SecurityCases");
        report.setTimeRule(getTimeRule());
        report.setReportName(getName());
        report.setDescription(getDescription());
        TehilaCase[] cases = getTcases();
        for (int i = 0; i < cases.length; i++)
        {
            cases[i].setId(String.valueOf(i));
        }
        report.setThilaCases(cases);
        return report;
    }
    
    
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public TehilaCase[] getTcases()
    {
        return tcases;
    }
    public void setTcases(TehilaCase[] tcases)
    {
        this.tcases = tcases;
    }
    public FilterCollection getTimeRule()
    {
        return timeRule;
    }
    public void setTimeRule(FilterCollection timeRule)
    {
        this.timeRule = timeRule;
    }
    
    public boolean setTehilaCasesFromData(String[] selectedLbms)
    {
        TehilaCase tcase = null;
        logIdFilterToCase.clear();
        ArrayList casesList = new ArrayList();
        for (int i = 0; i < selectedLbms.length; i++)
        {
            // For example, "12;7" gives logId 12, filterId 7 and key 12;7. Both "12" and "12;"
            // give filterId null and key 12;null, because StringTokenizer skips empty tokens. An
            // empty string makes nextToken throw NoSuchElementException, and tokens after the
            // second are ignored.
            StringTokenizer token = new StringTokenizer(selectedLbms[i],";");
            tcase = new TehilaCase();
            tcase.logId = token.nextToken();
            if (token.hasMoreTokens()) tcase.filterId = token.nextToken(); //optional..
            casesList.add(tcase);
            logIdFilterToCase.put(tcase.logId + ";" + tcase.filterId,tcase);
        }
        setTcases((TehilaCase[])  casesList.toArray(new TehilaCase[casesList.size()]));
        return true;
    }

    public boolean setTehilaCasesIPData(String logId,String filterId,int source,int target,String sevirity)
    {
        // Returns false when no case matches. A filterId of null matches a case created without
        // one, since both keys end in ;null.
        TehilaCase tcase = (TehilaCase) logIdFilterToCase.get(logId + ";" + filterId);
        if (tcase==null) return false;
        tcase.srcIPIndex = source;
        tcase.targetIPIndex = target;
        tcase.sev = sevirity;
        return true;
    }
}
