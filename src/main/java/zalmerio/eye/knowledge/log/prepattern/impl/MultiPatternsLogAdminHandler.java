/*
 * Holds an ordered list of template patterns and tries them against a request's events. A
 * pattern's result is kept only if it scores above 50, and the search stops at the first such
 * pattern. Requests without automatic detection, requests without events, and events rejected by
 * the inherited signatures all get an empty result. Configuration appends one ZalmerioPattern
 * child per pattern to the parent's element and rebuilds the list from those children on load.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.ResultVerification;
import zalmerio.eye.knowledge.log.pattern.PatternWrapper;
import zalmerio.eye.util.XMLUtil;

/**
 * Maintains zalmerio pattern which is matched a possible syntax for given log event(s)
 */
public class MultiPatternsLogAdminHandler extends SimplePatternLogAdminHandler{
    public static final String ZALMERIO_PATTERN_ELE = "ZalmerioPattern";

    /**
     * Null means no patterns, in which case processSyntax returns an empty array.
     */
    protected PatternInfo[] patterns = null;

    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        if(patterns != null){
            for(int i = 0; i < patterns.length; i++){
                Element e = patterns[i].getConfiguration(doc);
                if(e != null){
                    elem.appendChild(e);
                }
            }
        }
        return elem;
    }

    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        // A null list keeps the previously configured patterns.
        List list = XMLUtil.getChildsElementsByTagName(elem, ZALMERIO_PATTERN_ELE);
        if(list != null){
             patterns = new PatternInfo[list.size()];
             for(int i = 0; i < list.size(); i++){
                 Element e = (Element)list.get(i);
                 patterns[i] = new PatternInfo();
                 patterns[i].setConfiguration(e);
             }
         }
    }

    public PatternInfo[] getPatterns() {
        return patterns;
    }

    public void setPatterns(PatternInfo[] patterns) {
        this.patterns = patterns;
    }

    /**
     * Tries to detect new zalmerio syntax for log event(s)
     * @param sharedData - shared parameters between different handlers
     * @param inventory - inventory model
     * @param request
     * @return results of the first pattern that matched the events
     */
    public LogAdminResult[] processSyntax(KnowledgeSharedData sharedData,
                                           LogAdminInventory inventory,
                                           LogAdminRequest request) {
        // Results are never null: every early exit returns an empty array.
        if(!request.isDoAutomaticDetection()) return new LogAdminResult[]{};
        List list = new ArrayList();
        String[] events = request.getEvents();
        // Signatures are checked only when some are configured; with none, any non-null events go
        // on to pattern matching.
        if(events == null ||
           (signatures != null && signatures.length > 0 && !isSignatureValid(signatures, events))){
            return new LogAdminResult[]{};
        }
        if(patterns != null){
            for(int i = 0; i < patterns.length; i++){
                // The loop stops at the first pattern that adds a result, so the list holds at
                // most one entry.
                if(processSyntaxForPattern(sharedData, inventory, request, patterns[i], list)){
                    break;
                }
            }
        }
        
        return (LogAdminResult[])list.toArray(new LogAdminResult[list.size()]);
    }

    public boolean processSyntaxForPattern(KnowledgeSharedData sharedData, LogAdminInventory inventory,
                                           LogAdminRequest request, PatternInfo info, List list){
        ResultVerification verification = new ResultVerification(getSourceName(),
                 4,
                 getVerificationInfo());
        LogAdminResult result = verification.getResultForNode(request.getEvents(),
                                    new PatternWrapper(info.getPattern()));
        //if result was 0 and dynamic date is enabled - try to detect the date and check the updated pattern again
        if(result != null && result.getAccuracyLevel() == 0. && isDynamicDate()){
             String pat = checkForDynamicDate(info.getPattern(), request.getEvents());
             // The retry runs only when the date substitution changed the pattern, and its result
             // replaces the first even if it scores no better.
             if(pat != null && pat.length() > 0 && !pat.equals(info.getPattern())){
                 result = verification.getResultForNode(request.getEvents(),
                                        new PatternWrapper(pat));
             }
        }

        // The threshold is strict: an accuracy of exactly 50 is rejected, while 50.5 is accepted.
        if(result == null || result.getAccuracyLevel() <= 50.){
            return false;
        }

        list.add(result);
        return true;
    }

}
