/*
 * Parses an interval clause such as '5 minutes', 'auto', '1 days starting 06:30' or '1 hours
 * truncate' into four fields: a step unit in milliseconds, a unit count, optional Calendar-based
 * starting fields and a truncate flag. updateData fills these fields; it marks keywords and errors
 * on the query marker when one exists and throws otherwise. createSearchDataComputationFunction
 * and getStep read the fields afterwards. The unit table gives fixed lengths for singular and
 * plural names, taking a month as 30 days and a year as 365.
 */
package zalmerio.eye.search.query.operation;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchDataOverTimeComputationFunction;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class OverTimeSearchComputationOperation extends SearchComputationOperation {


    /**
     * Step-unit value for an interval chosen automatically; getStep returns it without
     * multiplying.
     */
    public static final long AUTO = -2;
    public static final String AUTO_TEXT = "auto";


    /**
     * A raw map shared by all instances and filled once in the static block. Its keys are
     * lower-case because updateData lower-cases its input before the lookup.
     */
    protected static final HashMap datesStringToSteps = new HashMap();
    public static HashMap<String, Long> getDatesStringToSteps() {
        return datesStringToSteps;
    }

    static{

        datesStringToSteps.put("milliseconds",new Long(1));
        datesStringToSteps.put("millisecond",new Long(1));

        datesStringToSteps.put("seconds",new Long(1000l));
        datesStringToSteps.put("second",new Long(1000l));

        datesStringToSteps.put("minutes",new Long(1000*60));
        datesStringToSteps.put("minute",new Long(1000*60));

        datesStringToSteps.put("hours",new Long(1000*3600));
        datesStringToSteps.put("hour",new Long(1000*3600));

        datesStringToSteps.put("days",new Long(1000*86400));
        datesStringToSteps.put("day",new Long(1000*86400));

        datesStringToSteps.put("weeks",new Long(1000*86400*7));
        datesStringToSteps.put("week",new Long(1000*86400*7));

        datesStringToSteps.put("monthes",new Long(1000l*86400*30l));
        datesStringToSteps.put("months",new Long(1000l*86400*30l));
        datesStringToSteps.put("month",new Long(1000l*86400*30l));

        datesStringToSteps.put("years",new Long(1000l*86400*365l));
        datesStringToSteps.put("year",new Long(1000l*86400*365l));
    }

    /**
     * Both fields start at -1; unitCount still being -1 is how updateData detects a failed number
     * parse on a fresh instance.
     */
    protected long unitCount = -1;
    protected long stepUnit= -1;

    /**
     * Two parallel rows from parseText: row 0 holds Calendar field constants and row 1 the
     * matching values, with -1 for '*'.
     */
    protected int[][] startingCalTypes = null;
    protected boolean truncatePartialSlot = false;

    @Override
    public String getType() {
        return "overTime";
    }

    @Override
    public int getOperationPositionPriority() {
        return OVER_TIME_POSITION_PROIRITY;
    }

    @Override
    public boolean isFunctionGroup() {
        return true;
    }

    @Override
    protected void updateColumns(Set outputColumnNames) {
        super.updateColumns(outputColumnNames);
        // Over-time results carry an extra 'time' output column besides the inherited ones.
        outputColumnNames.add("time");

    }

    @Override
    public void updateData() throws Exception {
        if(operationData==null||operationData.length()==0){
            throw new Exception("interval operator missing time parameters");
        }


        // markerPos counts the leading blanks of the raw data; d is trimmed, so marks on d add
        // markerPos to land on the raw text.
        int markerPos =  ZalmerioUtil.getFirstNonEmptyPosition(operationData);
        String d =  operationData.toLowerCase().trim();

        truncatePartialSlot = false;
        // 'truncate' is recognised only as the final word, and it is cut off before the rest is
        // parsed.
        if(d.endsWith("truncate")){
            truncatePartialSlot = true;
            d = d.substring(0,d.length()-"truncate".length());
            d = d.trim();
        }


        int startingIndex = d.indexOf("starting");
        String startingStr = null;
        // 'starting' must follow some text (index above 0). Its clause is split off so that d
        // holds only the interval; '1 days starting 06:30' leaves '1 days'.
        if(startingIndex>0){
            startingStr = d.substring(startingIndex);
            d = d.substring(0,startingIndex).trim();
        }

        if(d.equalsIgnoreCase(AUTO_TEXT)){
            stepUnit = AUTO;

            if(getQueryMarker()!=null){
                markWithInfo(markerPos,markerPos+AUTO_TEXT.length(),AUTO_TEXT, AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
            }

        }else{
            String [] timeUnits = d.split("\\s");

            // Exactly two parts split on single whitespace characters are required, so a double
            // space between the number and the unit also fails the check.
            if(timeUnits==null||timeUnits.length!=2){
                if(getQueryMarker()!=null){
                    markWithError(markerPos,markerPos+d.length(),d,"interval operator arguments should be in the following format - n millisconds/seconds/minutes/hours/days/weeks/months/years");
                    return;
                }
                throw new Exception("interval operator arguments should be in the following format - n millisconds/seconds/minutes/hours/days/weeks/months/years");

            }

            int index = d.indexOf(" ");
            // A parse failure is only marked here. unitCount keeps its earlier value, and the
            // check below then marks the error or throws.
            try{
                unitCount = Integer.parseInt(timeUnits[0]);
            }catch (Exception e){
                if(getQueryMarker()!=null){
                    markWithError(markerPos,markerPos+index,d.substring(0,index),"Not a number");
                }
            }


            // Offset of the unit word inside d, used for the unit's mark.
            index = d.indexOf(timeUnits[1]);

            Long l =  (Long)datesStringToSteps.get(timeUnits[1]);
            if(unitCount==-1||l==null) {
                if(getQueryMarker()!=null){
                    markWithError(markerPos+index,markerPos+index+timeUnits[1].length(),timeUnits[1],"interval operator arguments should be in the following format - n millisconds/seconds/minutes/hours/days/weeks/months/years");
                    return;
                }
                throw new Exception("interval operator arguments should be in the following format - n millisconds/seconds/minutes/hours/days/weeks/months/years");
            }

            if(getQueryMarker()!=null){
                markWithInfo(markerPos+index,markerPos+index+timeUnits[1].length(),timeUnits[1],AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
            }


            stepUnit = l.longValue();
        }

        // The clause is parsed only when a blank follows 'starting' and the step unit maps to a
        // Calendar field. For 'auto', transformToCalUnit gives -1, so the clause is only marked.
        if(startingStr!=null){

            if(getQueryMarker()!=null){
                markWithInfo(markerPos+startingIndex,markerPos+startingIndex+"starting".length(),"starting",AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
            }

            startingStr = startingStr.substring("starting".length());
            int index = markerPos+startingIndex+"starting".length();
            markerPos =  ZalmerioUtil.getFirstNonEmptyPosition(startingStr);
            if(markerPos>0){
                markerPos+=startingIndex;
                startingStr = startingStr.trim();

                int unitType = transformToCalUnit(stepUnit);
                if(unitType>=0){
                    // format {H/T:M[:S[:IIII]]}
                    try {
                        // A null result and a NumberFormatException from parseText are handled
                        // alike: marked as an error when a marker exists, thrown otherwise.
                        startingCalTypes = parseText(startingStr, unitType);
                        if(startingCalTypes==null){
                            if(getQueryMarker()!=null){
                                markWithError(markerPos+index,markerPos+index+startingStr.length(),startingStr,"invalid starting format "+startingStr+" in interval operator ");

                            }else{
                                throw new Exception("invalid starting format "+startingStr+" in interval operator ");
                            }
                        }
                    }catch (Exception e){
                        if(getQueryMarker()!=null){
                            markWithError(markerPos+index,markerPos+index+startingStr.length(),startingStr,"invalid starting format "+startingStr+" in interval operator ");
                        }else{
                            throw new Exception("invalid starting format "+startingStr+" in interval operator ");
                        }
                    }
                }

            }

        }


    }

    @Override
    public void updateDataAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
        String query = suggestionsInfo.getCurrentQuery();


        // An empty clause offers the configured interval templates, split on commas, with no
        // filter; other input offers the plural unit names through the inherited last-syntax
        // helper.
        if(query.trim().length()==0){
            String [] templates =
                    Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.autocomplete.parser.intervalTemplates","").split(",");

            if(templates.length>0){
                suggestionsInfo.updateSyntax(templates,"");
            }

            return;
        }

        String[] syntax =  new String[]{"milliseconds","seconds","minutes","hours","days","weeks","months","years"};
        updateLastSyntaxAutoSuggestions(suggestionsInfo,syntax,true);

    }



    /**
     * Maps a step unit to the Calendar field one level finer, which is the field a starting value
     * is given in; days map to HOUR_OF_DAY and years to MONTH. Month and year lengths exceed the
     * int range, but the (int) cast and the int case constants wrap the same way, so they still
     * match. Unknown units and AUTO give -1.
     */
    protected int transformToCalUnit(long dateUnit) {


        switch ((int)dateUnit){

            case 1:
            case 1000:
            return Calendar.MILLISECOND;

            case 1000 * 60:
            return Calendar.SECOND;

            case 1000 * 3600:
            return Calendar.MINUTE;

            case 1000 * 86400:
            return Calendar.HOUR_OF_DAY;

            case 1000 * 86400 * 7:
            return Calendar.DAY_OF_WEEK;

            case 1000 * 86400 * 30:
            return Calendar.DAY_OF_MONTH;

            case 1000 * 86400 * 365:
            return Calendar.MONTH;

        }


        return -1;

    }


    // throws NumberFormatException on non numeric values
    protected static int[][] parseText(String range ,int unitType) {
        int []numbers = null;
        int []units = null;
        int [][]result = new int [2][];
        // format {H/T:M[:S[:IIII]]}
        if(isTime(unitType)){
            // Time fields take a colon list that moves one field finer per part. With HOUR_OF_DAY,
            // '06:30' gives units [HOUR_OF_DAY, MINUTE] and numbers [6, 30], and '*' stores -1.
            String[] times= range.split(":");
            numbers = new int[times.length];
            units = new int[times.length];
            for(int i=0;i<times.length;i++) {
                if(times[i].equals("*")){
                    numbers[i] = -1;
                }else{
                    numbers[i] = Integer.parseInt(times[i].trim());
                }
                units[i] = unitType;

                // MILLISECOND has no case, so any further parts keep it.
                if(i<times.length-1){
                    switch (unitType){
                        case Calendar.HOUR_OF_DAY:
                            unitType =Calendar.MINUTE ;
                            break;
                        case Calendar.MINUTE:
                            unitType =Calendar.SECOND ;
                            break;
                        case Calendar.SECOND:
                            unitType =Calendar.MILLISECOND ;
                            break;

                    }
                }
            }

            result[0] = units;
            result[1] = numbers;
        }else{

            // Date fields take one number; a yearly step with 'starting 3' gives MONTH with value
            // 2.
            int val = Integer.parseInt(range.trim());
            // month -1
            if(unitType==Calendar.MONTH){
                // Calendar MONTH counts from 0, so a one-based input is moved down; DAY_OF_MONTH
                // is already one-based and is kept as it is.
                val--;
            }
            result[0] = new int[]{unitType};
            result[1] = new int[]{val};
        }

        return result;

    }

    /**
     * Fields from milliseconds up to hour of day take colon-separated parts; day and month fields
     * take a single number.
     */
    protected static boolean isTime(int unitType){
        if(unitType==Calendar.HOUR_OF_DAY||unitType==Calendar.MINUTE||unitType==Calendar.SECOND||unitType==Calendar.MILLISECOND){
            return true;
        }
        return false;
    }





    public long getUnitCount() {
        return unitCount;
    }

    public void setUnitCount(long unitCount) {
        this.unitCount = unitCount;
    }

    public long getStepUnit() {
        return stepUnit;
    }

    public void setStepUnit(long stepUnit) {
        this.stepUnit = stepUnit;
    }





    @Override
    public SearchDataComputationFunction createSearchDataComputationFunction() {
        // Copies the parsed fields into a new function on each call.
        SearchDataOverTimeComputationFunction result = new SearchDataOverTimeComputationFunction();
        result.setStepUnit(getStepUnit());
        result.setUnitCount(getUnitCount());
        result.setStartingCalTypes(startingCalTypes);
        result.setTruncatePartialSlot(isTruncatePartialSlot());
        return result;
    }


    /**
     * Total step length in milliseconds; '5 minutes' gives 60000 * 5 = 300000. AUTO or an unset -1
     * is returned as it is.
     */
    public long getStep() {
        if(stepUnit>0){
            return stepUnit * unitCount;
        }

        return stepUnit;
    }


    @Override
    public String getCacheKey() {
        return getOperationTerm();
    }

    @Override
    public String getGlobalCacheKey() {
        // Returns null, while getCacheKey uses the operation term.
        return null;
    }

    public int[][] getStartingCalTypes() {
        return startingCalTypes;
    }

    public void setStartingCalTypes(int[][] startingCalTypes) {
        this.startingCalTypes = startingCalTypes;
    }

    public boolean isTruncatePartialSlot() {
        return truncatePartialSlot;
    }

    public void setTruncatePartialSlot(boolean truncatePartialSlot) {
        this.truncatePartialSlot = truncatePartialSlot;
    }
}
