package zalmerio.eye.admin.patterns;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.util.Configurator;

/**
 * This helper class provides some services specific to Gui adminitration
 */
public class PatternAdminHelper {
    
    /**
     * Shared and stateless, so one instance serves every sort.
     */
    public static ResultsAccuracyComparator comp = new ResultsAccuracyComparator();

    public static List getPatternSuggestions(String []events) {
        return getPatternSuggestions(events, null);
    }
    
    public static List getPatternSuggestions(String []events, StringSimpleBuilder builder) {

        List result = new LinkedList();
        // Null or empty events give null, not an empty list, so callers must check for null.
        if (events == null || events.length == 0) {
            return null;
        }

        //
        // Create request
        //
        LogAdminRequest req = new LogAdminRequest();
        req.setKnowledgeTypes(new String []{"logAdmin"});
        req.setEvents(events);
        // A file is passed only when a builder is given. Passing a builder also turns on the
        // single-field filtering below.
        req.setFile(builder==null ? null : builder.getFile());
        req.setDoAutomaticDetection(true);
        req.setDoAutomaticDetectionSimpleOnly(false);
        
        //
        // Process request
        //
        KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();
        
        KnowledgeResponse res = process.processRequest(req, new JobStatus());
        
        //
        // Parse result
        //
        KnowledgeResponseData [] data = res.getAllResultsData();
        for(int i=0; i<data.length; i++) {
            if (data[i] != null) {
                // TODO: check result status!!!
                result.addAll(data[i].getAllResponseResults());
            }
        }
        
        updateResultList(result, builder);
        
        // result is never null here, so only the size check matters.
        if (result != null && result.size() > 0) {
            Collections.sort(result, comp);
        }
        return result;
    }

    public static String getPatternSuggestionsAsStr(String []events, List patternSuggestionsList) {
        // A null or empty list passed in makes this method run detection again without a builder,
        // so single-field suggestions are not filtered out.
        List list = patternSuggestionsList!=null && patternSuggestionsList.size() > 0 ? patternSuggestionsList : getPatternSuggestions(events, null);
        String result = "";
        for(int i=0; list!=null && i<list.size(); i++) {
            LogAdminResult res = (LogAdminResult)list.get(i);
            if (res != null) {
                // Only suggestions with a non-empty pattern are added, one per line. XML template
                // results add nothing.
                if (res.getZalmerioPattern() != null && res.getZalmerioPattern().length() > 0) {
                    result += res.getZalmerioPattern() + "\n";
                } else if (res.getXmlLogTemplate() != null && res.getXmlLogTemplate().length() > 0) {
                    
                }
            }
        }
        return result;
    }

    public static String getPatternSuggestionsAsStr(String []events) {
        return getPatternSuggestionsAsStr(events, null);
    }
    
    /**
     * Suggest the next field for the pattern with the patternIndx.
     * A dummy string field is appended to the pattern, the next events are read
     * and the first field of the best suggested pattern for them is returned.
     * The builder's original pattern is restored after a successful suggestion.
     */
    public static FieldBuilder getNextFieldSuggestion(SimpleLogBrowserBuilder builder, int patternIndx, int number){

        // Stays an empty list when the index matches a builder that is null, which leads to a
        // DUMMY string pattern below.
        List filedBuilders = new LinkedList(); 
        if (builder == null || builder.getLogBrowserManager() == null) {
            return null;
        }
        PatternManager patternMgr = builder.getPatternManager();
        List patternBuildersList = patternMgr.getPatternBuilders();
        PatternBuilder patternBuilder = null;
        // An index inside the builder list uses that pattern's builder and its cached suggestion.
        // Otherwise the fields are looked up by index, and patternBuilder stays null, so no
        // suggestion is cached.
        if (patternBuildersList != null && patternBuildersList.size() > patternIndx) {
            patternBuilder = (PatternBuilder)patternBuildersList.get(patternIndx);
            if (patternBuilder != null) {
                PatternSuggestionHandler pattSuggestionHandler = patternBuilder.getPattSuggestionHandler();
                if (pattSuggestionHandler != null) {
                    FieldBuilder nextSuggestedField = pattSuggestionHandler.getNextSuggestedField();
                    if (nextSuggestedField != null) {
                        return nextSuggestedField;
                    }
                }
                filedBuilders = patternBuilder.getFieldBuilders();
            }
        } else {
            filedBuilders = patternMgr.getFiledBuildersByPatternIndx(patternIndx);
        }


        LogBrowsingManager lbm = builder.getLogBrowserManager();
        //
        // Get pattern and its text to parse
        //
        String xpoPattern = patternMgr.getPatternsAsString(patternIndx); 
        String originalXpoPattern = patternMgr.getMgrZalmerioPattern();
        // No pattern, a bare string pattern or no fields all become a single DUMMY string field.
        if (xpoPattern == null || xpoPattern.length() == 0) {//there is no pattern, need to return a string field
            xpoPattern = "{string:DUMMY}";
        } else {
            if (xpoPattern.equals("{string}")) {
                xpoPattern = "{string:DUMMY}";
            } else if (filedBuilders == null || filedBuilders.size() == 0){//no fields yet, just return a string field
                xpoPattern = "{string:DUMMY}";
            } else {//check the last field of builder, it should be a terminating field, to resolve the pattern
                FieldBuilder lastField = (FieldBuilder)filedBuilders.get(filedBuilders.size() - 1);
                // A null last field, or a date, literal, end-of-event, end-of-line or IP field,
                // gets a DUMMY string field appended to capture the rest of the text. Any other
                // last field leaves the pattern without DUMMY, so the method returns null just
                // below.
                if (lastField == null || lastField instanceof DateFieldBuilder || lastField instanceof LiteralFieldBuilder || 
                        lastField instanceof EOEFieldBuilder || lastField instanceof EOLFieldBuilder ||
                        lastField instanceof IPFieldBuilder) {
                  xpoPattern = xpoPattern + "{string:DUMMY}";
                }
            }
        }
        // No DUMMY field means there is no remaining text to suggest a field for.
        if(xpoPattern.indexOf("DUMMY") < 0){
            return null;
        }
        // The builder is switched to the pattern with the trailing DUMMY field so the record
        // builder reads the text that the DUMMY field captures. The original pattern is restored
        // only on the success path further down.
        builder.setRecordPattern(xpoPattern);
        try {
            builder.updateBuilder();
        } catch (ZalmerioBuilderException e) {
            //we ignore it as it is expected incomplete pattern
            e.printStackTrace();
        }
        
        //
        // Get text to parse
        //

        lbm = builder.getLogBrowserManager();
        String[] events = getNextTextToParse(lbm, number);
        //
        // Get pattern suggestion for the events
        //
        String xpoPatternSuggested = getPatternSuggestionsAsStr(events);
        if(xpoPatternSuggested != null && xpoPatternSuggested.length() > 0){//get the first suggested pattern
            // Only the best-ranked suggestion is used. The list arrives sorted by accuracy,
            // highest first.
            String []suggestedPatternArr = xpoPatternSuggested.split("\n");
            if (suggestedPatternArr != null && suggestedPatternArr.length > 0) {
                xpoPatternSuggested = suggestedPatternArr[0];
            }
            // The pattern manager is reloaded with the first suggestion, so pattern index 0 now
            // holds the suggested fields and not the builder's own patterns.
            patternMgr.update(xpoPatternSuggested);
            List list  = patternMgr.getFiledBuildersByPatternIndx(0);
            if(list != null && list.size() > 0){
                if (patternBuilder != null && patternBuilder.getPattSuggestionHandler() != null) {
                    // Only the first suggested field is returned, but the whole suggested field
                    // list is kept. A later call can then take it from the handler without parsing
                    // again.
                    patternBuilder.getPattSuggestionHandler().setLastSuggestedPattern(list);
                }
                FieldBuilder suggField = (FieldBuilder)list.get(0);
                if (suggField != null && events != null && events.length > 0) {
                    // The suggested field gets the first sampled event as its example text.
                    suggField.setTxtToParse(events[0]);
                }
                builder.setRecordPattern(originalXpoPattern);
                try {
                    builder.updateBuilder();
                } catch (ZalmerioBuilderException e) {
                    //we ignore it as it is expected incomplete pattern
                    e.printStackTrace();
                }
                return suggField;
            }
        }
        // Reached when no suggestion came back. The builder still holds the DUMMY pattern here,
        // so the original record pattern is set again before updating.
        builder.setRecordPattern(originalXpoPattern);
        try {
            builder.updateBuilder();
        } catch (ZalmerioBuilderException e) {
            //we ignore it as it is expected incomplete pattern
            e.printStackTrace();
        }
        return null;
    }
    
    public static String [] getNextTextToParse(LogBrowsingManager lbm, int number) {
        if (lbm == null) {
            return null;
        }
        LogRecordBuilder recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
        if (recBuilder == null) {
            return null;
        }

        zalmerio.eye.data.Record rec = null;
        String txtToParse = "";
        int indx = 0;
        int eventsIndx = 0;
        String events [] = new String[number];
        // At most number records are used. The check comes after buildNextRecord, so one record
        // past the limit is still read and dropped. A number of zero reads one record and returns
        // an empty array. A negative number throws when the array is created.
        while((rec = recBuilder.buildNextRecord()) != null) {
            if (indx >= number) {
                break;
            }
            indx++;
            Object []objArr = rec.getAllFields();
            if (objArr != null && objArr.length > 0) {
                try {
                    // The last field of each record is taken as the text left to parse, for
                    // example the text the trailing DUMMY field captured. A toString failure gives
                    // an empty string, so the record still counts.
                    txtToParse = objArr[objArr.length - 1].toString(); 
                } catch (Exception ex) {
                    txtToParse = "";
                }
                if (txtToParse != null) {
                    events[eventsIndx] = txtToParse;
                    eventsIndx++;
                }
            }
        }
        // The result is trimmed to the events actually collected. Records with no fields take a
        // slot in the limit but add no event.
        String [] tmp = new String[eventsIndx];
        System.arraycopy(events, 0, tmp, 0, eventsIndx);
        return tmp;
    }

    static private class ResultsAccuracyComparator implements Comparator {

        public int compare(Object o1, Object o2)
        {
            if (o1==o2) 
            {
                return 0;
            }
            // A null result sorts ahead of every non-null result.
            if (o1==null) 
            {
                return -1;
            }
            else if (o2==null) 
            {    
                return 1;
            }
            LogAdminResult h1 =  (LogAdminResult)o1;
            LogAdminResult h2 =  (LogAdminResult)o2;
            
            // Never returns 0 for two distinct non-null results, even with equal accuracy, so ties
            // order by how the sort visits them and the contract that compare(a,b) and
            // compare(b,a) have opposite signs does not hold for ties. Higher accuracy sorts
            // first.
            return h1.getAccuracyLevel() >= h2.getAccuracyLevel() ? -1 : 1;  
        }
         
    }

    public static FieldBuilder createFieldBuilder(String type, Map pattInfoMap){
        PatternFieldConfiguration filedsConfiguration = PatternFieldConfiguration.getInstance();
        Element el = filedsConfiguration.getFieldBuilderByType(type);
        if(el == null){
            return null;
        }
        Object obj = Configurator.createInstance(el);
        if(obj == null){
            return null;
        }
        FieldBuilder builder = (FieldBuilder) obj;
        builder.setConfiguration(el);
        builder.updatePatternFromMap(pattInfoMap);
        return builder;
    }
    
    public static int getPatternsLength(SimpleLogBrowserBuilder builder, int patternIndx){
        PatternManager patternMgr = builder.getPatternManager();
        List filedBuilders = patternMgr.getFiledBuildersByPatternIndx(patternIndx);
        return filedBuilders == null ? 0 : filedBuilders.size();
    }
    
    /**
     * Determines if it is allowed to add the field to this fieldList in accordance with some 
     * restrictions
     * 
     * @param fieldsList
     * @param field
     * @param prevBuilderIndx
     * @return an empty string if it is allowed to add a new field to the list of fields, an error message otherwise
     */
    public static String fieldPermission(List fieldsList, FieldBuilder field, int prevBuilderIndx){
        String ok = "";
        if(fieldsList == null || fieldsList.isEmpty()){
            return ok;//this is the first field to add, so there is no need to check a permission
        }
        // With a trailing DUMMY field and no explicit position, the new field replaces or precedes
        // the DUMMY field, so no restriction applies.
        if(hasDummyBuilder(fieldsList) && prevBuilderIndx < 0){
            return ok;
        }
        // These types bound themselves, so they may follow any field. GeoIP is allowed here as a
        // new field but is not in the list for the previous field below.
        if (field instanceof DateFieldBuilder || field instanceof EOLFieldBuilder || field instanceof EOEFieldBuilder ||
                          field instanceof RegExpFieldBuilder || field instanceof LiteralFieldBuilder || field instanceof IPFieldBuilder
                          || field instanceof TermFieldBuilder || field instanceof FreeTextBuilder || field instanceof ExpressionFieldBuilder
                          || field instanceof GeoIPFieldBuilder) {
            return ok;//it's ok, as these fields do not aggregate first field
        }
        // A negative prevBuilderIndx means the field is appended after the last field. Otherwise
        // it is inserted after the field at that index.
        int lastBuilderIndx = prevBuilderIndx < 0 ? fieldsList.size() - 1 : prevBuilderIndx;
        FieldBuilder lastBuilder = (FieldBuilder)fieldsList.get(lastBuilderIndx);

        if(lastBuilder.isOptional()){
            return ok;//the field can be aggregated between prior optional field and the one we are adding
        }
        String delimiter = lastBuilder.getDelimiterChars();
        String charLength = lastBuilder.getCharsLength();
        // A delimiter or fixed length on the previous field stops it from consuming the new
        // field's text.
        if((delimiter != null && delimiter.length() > 0) || (charLength != null && charLength.length() > 0)){
            return ok;//the prior field is bounded by a delimiter or a length
        }
        if (lastBuilder instanceof FreeTextBuilder) {
            // With two or fewer fields, a free-text previous field is always accepted. With more,
            // the field two from the end is checked instead. That index is the end of the list
            // even when prevBuilderIndx points elsewhere.
            if (fieldsList.size() <= 2) {
                return ok;
            }
            // Double semicolon is a harmless empty statement.
            lastBuilder = (FieldBuilder)fieldsList.get(fieldsList.size() - 2);;//check the field before the FreeText field
        }
        if (lastBuilder instanceof DateFieldBuilder || lastBuilder instanceof EOLFieldBuilder || lastBuilder instanceof EOEFieldBuilder ||
                          lastBuilder instanceof RegExpFieldBuilder || lastBuilder instanceof LiteralFieldBuilder || lastBuilder instanceof IPFieldBuilder
                          || lastBuilder instanceof TermFieldBuilder || lastBuilder instanceof FreeTextBuilder || lastBuilder instanceof ExpressionFieldBuilder) {
            return ok;//it's ok as these fields do not aggregate first field
        }
        if(field != null && lastBuilder != null){
            // Reached when the previous field is unbounded and would absorb the new field. The
            // message contains an HTML line break for display.
            return "You are trying to add a " + field.getType() + " field after a " + lastBuilder.getType() + " field.<br>This is an incorrect pattern";
        }
        
        return "This is an incorrect pattern";
    }
    
    public static String getUrlByType(String type){
        PatternFieldConfiguration filedsConfiguration = PatternFieldConfiguration.getInstance();
        Element el = filedsConfiguration.getFieldBuilderByType(type);
        if(el == null){
            return null;
        }
        Object obj = Configurator.createInstance(el);
        if(obj == null){
            return null;
        }
        FieldBuilder builder = (FieldBuilder) obj;
        builder.setConfiguration(el);
        return builder.getUrl();
    }
    
    public static FieldBuilder getFieldBuilderByType(String type){
        PatternFieldConfiguration filedsConfiguration = PatternFieldConfiguration.getInstance();
        Element el = filedsConfiguration.getFieldBuilderByType(type);
        if(el == null){
            return null;
        }
        Object obj = Configurator.createInstance(el);
        if(obj == null){
            return null;
        }
        FieldBuilder builder = (FieldBuilder)obj;
        builder.setConfiguration(el);
        return builder;
    }

    /**
     * Gets the number of patterns
     * @param xpoPattern
     * @return the number of lines in xpoPattern, 0 if it is null or empty
     */
    public static int getPatternsQuantity(String xpoPattern){
        if(xpoPattern == null || xpoPattern.length() == 0){
            return 0;
        }
        String[] patternsArr = xpoPattern.split("\n");
	// Counts non-empty lines. split drops trailing empty strings, so "a\nb\n" gives 2.
	return patternsArr.length;
    }
    
    /**
     * Adds the new builder to the fieldIndx of fieldBuilders list,
     * replacing a trailing DUMMY builder unless the new builder is a date, ip or literal field.
     * @param list
     * @param fieldIndx
     * @param newBuilder
     */
    public static void addNewField(List list, int fieldIndx, FieldBuilder newBuilder) {
        // A null list is replaced by a local list that the caller never sees, so the new builder
        // is lost.
        if(list == null){
            list = new LinkedList();
        }
        FieldBuilder lastBuilder = list.isEmpty() ? null : (FieldBuilder)list.get(list.size() - 1);
        boolean lastIsDummy = lastBuilder != null && lastBuilder.getName().equals("DUMMY");
        if (lastIsDummy) {
            // Date, IP and literal fields need a following DUMMY field to close the pattern, so
            // they go in at fieldIndx and the DUMMY field stays last. Other types replace the
            // DUMMY field and are appended.
            if(newBuilder instanceof DateFieldBuilder || newBuilder instanceof IPFieldBuilder
                    || newBuilder instanceof LiteralFieldBuilder) { 
                list.add(fieldIndx, newBuilder);
            } else {
                list.remove(list.size() - 1);
                list.add(newBuilder);
            }
        } else {
            list.add(newBuilder);
        }
    }
    
    /**
     * removes Dummy builders from list
     * @param list
     */
    public static void removeDummyBuilder(List list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for(int i = 0; i < list.size(); i++){
            PatternBuilder patternBuilder = (PatternBuilder)list.get(i);
            if(patternBuilder == null || patternBuilder.getFieldBuilders().isEmpty()){
                continue;
            }
            List fieldBulders = patternBuilder.getFieldBuilders();
            // A DUMMY field is removed only when it is not the only field and does not follow a
            // date, IP or literal field. Those fields need it to terminate the pattern.
            if (fieldBulders.size() >= 2){
                FieldBuilder dummy = (FieldBuilder)fieldBulders.get(fieldBulders.size() - 1);
                boolean isDummy = dummy != null && dummy.getName().equals("DUMMY");
                if (isDummy) {
                    FieldBuilder lastBuilder = (FieldBuilder)fieldBulders.get(fieldBulders.size() - 2);
                    if (!(lastBuilder instanceof DateFieldBuilder) && !(lastBuilder instanceof IPFieldBuilder)
                            && !(lastBuilder instanceof LiteralFieldBuilder)) { 
                        fieldBulders.remove(fieldBulders.size() - 1);
                    }
                }
            }
        }
    }
    
    /**
     * Determines if the last builderField for the given pattern index has DUMMY name.
     * @param mgr
     * @param patternIndx
     * @return true if the field list has DUMMY name, false otherwise
     */
    public static boolean hasDummyBuilder(PatternManager mgr, int patternIndx){
        if(mgr == null){
            return false;
        }
        List fieldBuildersList = mgr.getFiledBuildersByPatternIndx(patternIndx);
        if(fieldBuildersList == null || fieldBuildersList.isEmpty()){
            return false;
        }
        FieldBuilder lastBuilder = (FieldBuilder)fieldBuildersList.get(fieldBuildersList.size() - 1);
        return (lastBuilder != null && lastBuilder.getName().equals("DUMMY"));
    }
    
    /**
     * Determines if the last builderField for the list of fieldBuilders has DUMMY name.
     * @param fieldBuildersList
     * @return true if the field list has DUMMY name, false otherwise
     */
    public static boolean hasDummyBuilder(List fieldBuildersList){
        FieldBuilder lastBuilder = null;
        if (fieldBuildersList != null && fieldBuildersList.size() > 0) {
            lastBuilder = (FieldBuilder)fieldBuildersList.get(fieldBuildersList.size() - 1);
        }
        return (lastBuilder != null && lastBuilder.getName().equals("DUMMY"));
    }
    
    /**
     * returns the patternIndex from builder which has pattern (Pattern Id = "id")
     * @param builder
     * @param id
     * @return the patternIndex from builder which has pattern (Pattern Id = "id")
     */
    public static int getPatternIndexById(SimpleLogBrowserBuilder builder, String id){
        if(builder == null || builder.getPatternManager() == null){
            return -1;
        }
        return builder.getPatternManager().getPatternIndexById(id);
    }
    
    /**
     * returns the patternBuilders of pattern (Pattern Id = "id")
     * @param builder
     * @param id
     * @return the patternBuilders, of the pattern (Pattern Id = "id") if it exists, 
     * null otherwise
     */
    public static PatternBuilder getPatternBuilderByBuilderId(SimpleLogBrowserBuilder builder, String id){
        if(builder == null || builder.getPatternManager() == null){
            return null;
        }
        int patternIndex = getPatternIndexById(builder, id);
        List patternBuilders = builder.getPatternManager().getPatternBuilders();
        if(patternBuilders == null){
            return null;
        }
        // -1, meaning an unknown id, or an index past the list gives null.
        return patternIndex != -1 && patternIndex < patternBuilders.size() ? 
                            (PatternBuilder)patternBuilders.get(patternIndex) : null;
    }
    
    /**
     * tests fieldBuilder format and returns the builder's validation message
     * @param builder
     * @return the builder's validation message, an empty string if builder is null
     */
    public static String validateFieldFormat(FieldBuilder builder){
        String ok = "";
        if(builder == null){
            return ok;
        }
        return builder.validateFormat();
    }
    
    /**
     * creates and returns a clone of the list fieldsBuilderList.
     * @param fieldsBuilderList
     * @return a clone of the fieldsBuilderList if fieldsBuilderList != null, an empty list otherwise 
     */
    public static List copyList(List fieldsBuilderList){
        List list = new LinkedList();
        if(fieldsBuilderList == null || fieldsBuilderList.isEmpty()){
            return list;
        }
        Iterator iter = fieldsBuilderList.iterator();
        while(iter.hasNext()){
            FieldBuilder builder = (FieldBuilder)iter.next();
            try{
                // A builder whose clone fails is left out, so the copy can be shorter than the
                // source. A null element throws NullPointerException here and is also skipped.
                list.add(builder.clone());
            }catch(Exception ex){
                //ignore the exception, as it should not occur
            }
        }
        return list;
    }
    
    /**
     * gets the index first occurrance of the field with the type fieldType
     * @param list
     * @param fieldType
     * @return the index first occurrance of the field with the type fieldType
     */
    public static int getFirstFieldIndexByType(List list, String fieldType){
        int result = -1, index = 0;
        if(list == null || list.isEmpty()){
            return result;
        }
        Iterator iter = list.iterator();
        while(iter.hasNext()){
            FieldBuilder builder = (FieldBuilder)iter.next();
            // A builder with a null type throws NullPointerException. Null elements are skipped
            // but still counted in the index.
            if(builder != null && builder.getType().equals(fieldType)){
                return index;
            }
            index++;
        }
        return result;
    }
    
    /**
     * Remove the patterns in PatternSuggestionsList whose only field is a string or text field
     * @param list 
     * @param builder 
     */
    private static void updateResultList(List list, StringSimpleBuilder builder) {
        if ( builder != null && list != null && !list.isEmpty() ) {
            
            Iterator it = list.iterator();
            while (it.hasNext()) {
                LogAdminResult res = (LogAdminResult)it.next();
                if (res != null && res.getZalmerioPattern() != null) {
                    // Each suggestion is loaded into the given builder to inspect its fields. This
                    // leaves the builder holding the last suggestion's pattern.
                    builder.setRecordPattern(res.getZalmerioPattern() );
                    try {
                        builder.updateBuilder();
                        List buildersList = builder.getPatternManager().getFiledBuildersByPatternIndx(0);
                        // A suggestion made of one string or text field tells nothing beyond the
                        // raw line, so it is dropped. A suggestion that fails to build is kept.
                        if (buildersList != null && buildersList.size() == 1) {
                            FieldBuilder fieldBuilder = (FieldBuilder)buildersList.get(0);
                            if (fieldBuilder instanceof StringFieldBuilder || fieldBuilder instanceof TextFieldBuilder ) {
                                it.remove();
                            }
                        }
                    } catch (Exception e) {
                        //ignore the exception, as it should not occur
                    }
                }
            }
        }
    }

    public static String getFirstPattrernSuggestion(String []events) {
        return getFirstPattrernSuggestion(events, null);
    }
    
    public static String getFirstPattrernSuggestion(String []events, File file) {
        // Empty input falls back to a single string field pattern.
        if (events == null || events.length == 0) {
            return "{string}";
        }
        StringSimpleBuilder builder = new StringSimpleBuilder();
        builder.setEvents(events);
        builder.setFile(file);
        List patternsList = getPatternSuggestions(events, builder);
        if (patternsList != null && patternsList.size() != 0) {
            for(int i=0; i<patternsList.size(); i++) {
                LogAdminResult res = (LogAdminResult)patternsList.get(i);
                // Returns the first pattern of the sorted list, even an empty one. A null pattern
                // is skipped.
                if (res != null && res.getZalmerioPattern() != null) {
                    return res.getZalmerioPattern();
                } else if (res != null && res.getXmlLogTemplate() != null && res.getXmlLogTemplate().length() > 0) {
                }
            }
           // Reached when no result has a pattern, for example when there are only XML templates.
           return "{string}";   
        } else {
            return "{string}";
        }
    }
}
