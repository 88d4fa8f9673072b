/*
 * Holds the editable fields of one job schedule and converts them in three directions.
 * updateFromOp reads the first trigger of an XpoScheduledOperation back into the fields, and
 * putFromCronExp breaks a cron expression into digits, ranges and lists. buildXpoSchedOp does the
 * reverse: it writes the fields out as a new operation with a single simple (fixed interval)
 * trigger or a single cron trigger. toJsonObject renders the same fields as JSON for a form. The
 * isSimple and isCron flags choose which trigger kind is built, and dayType chooses whether the
 * cron day-of-month or day-of-week field is filled. The schedOp field is replaced on every build
 * and must be active for toJsonObject to report any frequency.
 */
package zalmerio.eye.scheduler.ui;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.XpoSimpleTrigger;
import zalmerio.eye.util.DateUtil;

/**
 * Subclasses can override createId, createName, updateSchedulerTriggers and the two execution-info
 * methods to change defaults, react to newly built triggers or add to the JSON output.
 */
public class JobBuilder {
    
    public final  String DATE_FORMAT      = "";
    
    /**
     * Values stored in intervalTimeUnit for simple triggers; buildXpoSchedOp compares only against
     * SECONDS and MINUTES and treats every other unit text as hours.
     */
    public static final String  SECONDS         = "seconds";
    public static final String  MINUTES         = "minutes";
    public static final String  HOURS           = "hours";
    /**
     * Values of dayType: they decide whether buildXpoSchedOp fills the cron day-of-week field or
     * the day-of-month field, writing "?" in the other one.
     */
    public static final String  DAY_OF_WEEK     = "dayw";
    public static final String  DAY_OF_MONTH    = "dayt";
    public static final String  SCHEDULED_TIME  ="scheduledTime";
    public static final String  TIME_INTERVAL   ="timeInterval";

    public static final String UNLIM_ITER_REPEAT = String.valueOf(-1);
    
    /**
     * Trigger kind for buildXpoSchedOp, which tests isSimple first, so if both are true only a
     * simple trigger is built; if neither is true the operation gets an empty trigger list.
     */
    boolean isSimple = false;
    boolean isCron = false;
    
    /**
     * Operation state copied to and from XpoScheduledOperation; the no-argument constructor starts
     * it at 1 and getState/setState expose it as text.
     */
    public int state;
    
    /**
     * startDate and endDate are text in the MM/dd/yyyy HH:mm:ss pattern and are used by both
     * trigger kinds; intervalTime is a whole count of intervalTimeUnit and iterationNumber is a
     * repeat count or the word unlim, both for simple triggers.
     */
    public String   name, 
                    description,
                    startDate,
                    id,
                    endDate, 
                    
                    intervalTimeUnit,
                    iterationNumber,
                    intervalTime;
    
    /**
     * Day-of-week numbers as written in the cron field (toJsonObject offers 1 to 7) and month
     * numbers 1 to 12, matched against the twelve month entries built in toJsonObject.
     */
    public Integer  days[],
                    month[];
    /**
     * Set only when the cron month token is "*"; the builder ignores it and only toJsonObject
     * reads it, to rule out the monthly frequency.
     */
    boolean allMonth = false;
    /**
     * Day-of-month numbers; a "*" token stores an empty array and sets allDayInMonth, which makes
     * the builder write "*" instead of the list.
     */
    public Integer  dayInMonth[];                   
    boolean allDayInMonth = false;
    /**
     * Makes the builder write "*" for day-of-week; putFromCronExp never sets it and fills days
     * with 1 to 7 instead, so a parsed "*" is written back as the explicit list.
     */
    boolean allDayInWeek = false;
    
    /**
     * When set, the builder writes "*" for that cron field and ignores its digit and interval
     * fields.
     */
    boolean everySecond = false;
    boolean everyMinute = false;
    boolean everyHour = false;
    
    /**
     * hours is the start hour as text; minutes and seconds are kept as separate tens and unit
     * digits, so minute 45 is minutesTen "4" and minuteUnit "5", and the builder recombines them
     * as ten*10+unit.
     */
    public String   hours,minutes,minutesTen,minuteUnit,secondTen,secondUnit,dayType;
    
    /**
     * Step texts where "0" means no step; any other value is appended after a slash, so minute 5
     * with minutesInterval "15" builds "5/15". The *IntervalStart fields are only stored, returned
     * and reset here.
     */
    public String   secondsIntervalStart = "0",
                    secondsInterval = "0",
                    minutesIntervalStart = "0",
                    minutesInterval = "0",
                    hoursIntervalStart = "0",
                    hoursInterval = "0";
    
    /**
     * The operation last built or loaded; buildXpoSchedOp replaces it, and toJsonObject requires
     * it to be non-null and active before it reports daily, weekly or monthly frequency.
     */
    public XpoScheduledOperation    schedOp;
    /**
     * When set and getCronExpressionFromDateFilter yields an expression, that expression replaces
     * everything the cron fields would produce.
     */
    DateFilter                      dateFilter;
    
    /**
     * An explicit hour list; in the builder it takes precedence over hoursEnd and hours.
     */
    public Integer  hoursInDay[],minutesInHour[];
    
    /**
     * hoursEnd is the exclusive end hour of a range, one past the last hour; the builder subtracts
     * 1 and reads "0" as 24. The minute end digits come from a minute range and are read only by
     * toJsonObject.
     */
    public String   hoursEnd = null,
                    minutesTenEnd,
                    minuteUnitEnd;
    
    /**
     * Copied between the cron trigger and the builder only when keepMisfireBehavior is true;
     * otherwise the builder neither reads nor writes these values.
     */
    public boolean  keepMisfireBehavior = false;
    public int      misfireInstruction = 2;
    public boolean  ignoreFirstMisfire = false;
    
    /**
     * Read from configuration with a default of false; decides whether an hour range that wraps
     * past midnight is written as two ranges.
     */
    public boolean splitCronHoursToMidnight = false;
    
    static Logger log = Logger.getLogger(JobBuilder.class);
    
    /**
     * Fallback id for toJsonObject when none is set: the current time in milliseconds, so two
     * calls within the same millisecond return the same id.
     */
    protected  String createId()
    {
    	return String.valueOf(System.currentTimeMillis());
    }
    
    /**
     * Fallback name used by toJsonObject when the name is null or empty.
     */
    protected String createName()
    {
    	return "scheduler";
    }
    
    /**
     * Reads the midnight-split setting from configuration on every construction; no schedule
     * fields are filled until a setter, updateFromOp or putFromCronExp runs.
     */
    public JobBuilder() {
        state = 1;
        splitCronHoursToMidnight = 
            Configuration.getInstance().getPropertiesManager().
                getPropertyAsBoolean("jobs.scheduling.cronTimeHoursMidnightSeparated", false);
    }
    
    /**
     * Takes only the state and keeps the operation; the trigger fields stay empty until
     * updateFromOp is called.
     */
    public JobBuilder(XpoScheduledOperation op) {
        this.state = op.getState();
        this.schedOp = op;
        splitCronHoursToMidnight =
            Configuration.getInstance().getPropertiesManager().
                getPropertyAsBoolean("jobs.scheduling.cronTimeHoursMidnightSeparated", false);
    }
    
    /**
     * Reads the details into name, description and id, then reads only the first trigger; with no
     * trigger it returns after the details. No field is cleared first, so values from an earlier
     * schedule (such as hoursInDay) stay unless resetTriggers ran before.
     */
    public void updateFromOp(){
        
        List list = schedOp.getTriggers();
        
        state = schedOp.getState();
        
        XpoJobDetails det = schedOp.getDetails();
        
        setName(det.getPresName());
        setDescription(det.getDescription());
        setId(det.getId());
        
        if(list.size() == 0)
            return;
        
        Object obj = list.get(0);
        
        XpoSimpleTrigger simptrig = null;
        XpoCronTrigger crntrig = null;
        
        // Simple trigger: interval, repeat count and both dates are copied, and the cron flag is
        // cleared so a later build produces a simple trigger again.
        if(obj instanceof XpoSimpleTrigger){
            
            simptrig = (XpoSimpleTrigger) obj;
            
            endDate = transformDateToString(simptrig.getEndTime());
            startDate = transformDateToString(simptrig.getStartTime());
            iterationNumber = String.valueOf(simptrig.getRepeatCount());
            
            long time = simptrig.getRepeatInterval();
            setSimple(true);
            setCron(false);
            
            // The hour branch is taken when the interval divides evenly into DateUtil.HOUR,
            // otherwise the minute branch, otherwise seconds; the divisions treat the interval as
            // milliseconds, so 7,200,000 in the hour branch gives 7200000/1000/60/60 = "2".
            if(time >= DateUtil.HOUR && time % DateUtil.HOUR == 0)
            {
                intervalTimeUnit = HOURS;
                long mint = time/1000/60/60;
                intervalTime = String.valueOf(mint);
            }
            else if(time >= DateUtil.MINUTE && time % DateUtil.MINUTE == 0)
            {
                intervalTimeUnit = MINUTES;
                long mint = time/1000/60;
                intervalTime = String.valueOf(mint);
            }
            else
            {
                // Seconds are truncated, so a 1500 ms interval is shown as "1" and would be
                // rebuilt as 1000 ms.
                intervalTimeUnit = SECONDS;
                long mint = time/1000;
                intervalTime = String.valueOf(mint);
            }
            
            
        }
        else if(obj instanceof XpoCronTrigger){
            crntrig = (XpoCronTrigger) obj;
            String cronexp = crntrig.getCronExpression();
            setSimple(false);
            setCron(true);
            
            endDate = transformDateToString(crntrig.getEndTime());
            startDate = transformDateToString(crntrig.getStartTime());
            
            // A start at epoch zero is shown blank; when it is built again the blank text does not
            // parse, so buildXpoSchedOp returns to epoch zero and the round trip keeps the same
            // start.
            if(crntrig.getStartTime() != null
            && crntrig.getStartTime().getTime() == 0)
            {
            	startDate = "";
            }
            
            // Fills the second, minute, hour, day and month fields from the expression; see
            // putFromCronExp for the accepted shapes.
            putFromCronExp(cronexp);
            
            if(isKeepMisfireBehavior()){
                setMisfireInstruction(crntrig.getMisfireInstruction());
                setIgnoreFirstMisfire(crntrig.isIgnoreFirstMisfire());
            }
            
        }
        
    }
    
    /**
     * Reads the space-separated tokens in order: seconds, minutes, hours, day-of-month, month,
     * day-of-week; a seventh (year) token is never read. At least six tokens are required, since
     * StringTokenizer.nextToken throws NoSuchElementException past the end. Number errors are
     * swallowed in most branches, leaving earlier values in place.
     */
    public void putFromCronExp(String cronExp){
        StringTokenizer token = new StringTokenizer(cronExp, " ");
            
        int seconds = 0;
            
        String str = token.nextToken();

        // Every second: the digits become zero and the step "1".
        if(str.equals("*")){
            setSecondTen("0");
            setSecondUnit("0");
            setEverySecond(true);
            setSecondsInterval("1");
        }
        else if(str.indexOf("/") == -1){
            try{
                seconds = Integer.parseInt(str);
                int sech = seconds/10;
                setSecondTen(String.valueOf(sech));
                int sect = seconds%10;
                setSecondUnit(String.valueOf(sect));
                setSecondsInterval("0");
            }catch(Exception e){}
        }
        else{
            try{
                String[] intervalExp = str.split("/");
                seconds = Integer.parseInt(intervalExp[0]);
                int sech = seconds/10;
                setSecondTen(String.valueOf(sech));
                int sect = seconds%10;
                setSecondUnit(String.valueOf(sect));
                setSecondsInterval(intervalExp[1]);
            }catch(Exception e){}
        }
            
        int minutes = 0;
            
        str = token.nextToken();

        if(str.equals("*")){
            setMinutesTen("0");
            setMinuteUnit("0");
            setEveryMinute(true);
            setMinutesInterval("1");
        }
        else if(str.indexOf("-") != -1){
            String[] minsRange = str.split("-");
            minutes = Integer.parseInt(minsRange[0]);
            int minh = minutes/10;
            setMinutesTen(String.valueOf(minh));
            int mint = minutes%10;
            setMinuteUnit(String.valueOf(mint));
            minutes = Integer.parseInt(minsRange[1]);
            minh = minutes/10;
            setMinutesTenEnd(String.valueOf(minh));
            mint = minutes%10;
            setMinuteUnitEnd(String.valueOf(mint));
            setMinutesInterval("1");
        }
        else if(str.indexOf(",") != -1){
            String[] minutesDescrete = str.split(",");
            List l = new LinkedList();
            for(int i=0; i<minutesDescrete.length; i++){
                try{
                    l.add(new Integer(minutesDescrete[i]));
                }catch(Exception e){}
                setMinutesInHour((Integer[])l.toArray(new Integer[l.size()]));
            }
        }
        else if(str.indexOf("/") == -1){
            try{
                minutes = Integer.parseInt(str);
                int minh = minutes/10;
                setMinutesTen(String.valueOf(minh));
                int mint = minutes%10;
                setMinuteUnit(String.valueOf(mint));
                setMinutesInterval("0");
            }catch(Exception e){}
        }
        else{
            try{
                String[] intervalExp = str.split("/");
                minutes = Integer.parseInt(intervalExp[0]);
                int minh = minutes/10;
                setMinutesTen(String.valueOf(minh));
                int mint = minutes%10;
                setMinuteUnit(String.valueOf(mint));
                setMinutesInterval(intervalExp[1]);
            }catch(Exception e){}
        }
            
        int hours = 0;
            
        str = token.nextToken();
        // The step is set to "0" and then to "1", so "*" leaves hours "0" with step "1" and the
        // every-hour flag set.
        if(str.equals("*")){
            setHours("0");
            setHoursInterval("0");
            setEveryHour(true);
            setHoursInterval("1");
        }
        else if(str.indexOf("-") != -1){
            // Reads back the split form the builder writes when splitCronHoursToMidnight is on:
            // "22-23,0-5" splits on "-" into "22", "23,0" and "5", so hours becomes "22" and
            // hoursEnd 5+1 = "6".
            if(str.indexOf(",") >= 0){
                String[] hoursRange = str.split("-");
                setHours(hoursRange[0]);
                int he = Integer.parseInt(hoursRange[2]);
                setHoursEnd(String.valueOf(he+1));
                setHoursInterval("1");
            }
            else{
                // A plain range "9-16" gives hours "9" and hoursEnd "17", matching the exclusive
                // end the builder expects.
                String[] hoursRange = str.split("-");
                setHours(hoursRange[0]);
                int he = Integer.parseInt(hoursRange[1]);
                setHoursEnd(String.valueOf(he + 1));
                setHoursInterval("1");
            }
        }
        else if(str.indexOf(",") != -1){
            // An hour list "8,12,16" is kept whole, its step is taken from the first two entries
            // (12-8 = "4"), hours becomes "8" and hoursEnd the last listed hour "16", not one past
            // it. No try block surrounds this branch.
            String[] hoursDescrete = str.split(",");
            List l = new LinkedList();
            for(int i=0; i<hoursDescrete.length; i++){
                try{
                    l.add(new Integer(hoursDescrete[i]));
                }catch(Exception e){}
            }
            setHoursInDay((Integer[])l.toArray(new Integer[l.size()]));
            setHoursInterval(String.valueOf(hoursInDay[1].intValue() - hoursInDay[0].intValue()));
            setHours(String.valueOf(hoursInDay[0]));
            setHoursEnd(String.valueOf(hoursInDay[hoursInDay.length - 1]));
        }
        else if(str.indexOf("/") == -1){
            try{
                hours = Integer.parseInt(str);
                setHours(String.valueOf(hours));
                setHoursInterval("0");
            }catch(Exception e){}
        }
        else{
            // Start and step are stored as text without parsing, so "0/3" gives hours "0" and step
            // "3".
            try{
                String[] intervalExp = str.split("/");
                setHours(intervalExp[0]);
                setHoursInterval(intervalExp[1]);
            }catch(Exception e){}
        }
            
        str = token.nextToken();
        // The nested if has no braces, so a "?" token skips both branches and leaves dayInMonth
        // and dayType unchanged.
        if(!str.equals("?"))
        if(str.equals("*")){
            Integer[] days = new Integer[0];
            setDayInMonth(days);
            setDayType(DAY_OF_MONTH);
            setAllDayInMonth(true);
        }
        else{
            // Each comma-separated entry must be an integer; a token such as "1-5" fails, and
            // nothing is stored because the setters run only after the loop completes.
            Integer[] days = new Integer[0];
            try{
            
                StringTokenizer stok = new StringTokenizer(str, ",");
        
                int num = stok.countTokens();
        
                days = new Integer[num];
        
                int i = 0;
            
                while(stok.hasMoreTokens()){
                    String day = stok.nextToken();
                    days[i]= new Integer(day);
                    i++;
                }
                setDayInMonth(days);
                setDayType(DAY_OF_MONTH);
            
            }catch(Exception e){}
        }
            
        str = token.nextToken();
            
        // "*" only sets allMonth; any earlier month array is kept.
        if(str.equals("*")){
            setAllMonth(true);
        }else{
            Integer[] month = new Integer[0];
            try{
                
                StringTokenizer stok = new StringTokenizer(str, ",");
             
                int num = stok.countTokens();
            
                month = new Integer[num];
            
                int i = 0;
            
                while(stok.hasMoreTokens()){
                    String mont = stok.nextToken();
                    month[i] = new Integer(mont);
                    i++;
                }
                setMonth(month);
            
            }catch(Exception e){}
        }
            
        str = token.nextToken();
        // Day-of-week is parsed after day-of-month, so any token other than "?" here overrides
        // dayType to the week type.
        if(!str.equals("?"))
        if(str.equals("*")){
            // "*" becomes the explicit list 1 to 7 rather than setting allDayInWeek.
            Integer[] daysofweek = new Integer[7];
            for(int i=1; i<=7; i++){
                daysofweek[i-1] = new Integer(i);
            }
            setDays(daysofweek);
            setDayType(DAY_OF_WEEK);
        }
        else{
            // Entries must be integers; named days such as "MON" fail and leave days and dayType
            // unchanged.
            Integer[] daysofweek = new Integer[0];
            try{
            
                StringTokenizer stok = new StringTokenizer(str, ",");
        
                int num = stok.countTokens();
        
                daysofweek = new Integer[num];
        
                int i = 0;
            
                while(stok.hasMoreTokens()){
                    String dow = stok.nextToken();
                    daysofweek[i] = new Integer(dow);
                    i++;
                }
                setDays(daysofweek);
                setDayType(DAY_OF_WEEK);
            
            }catch(Exception e){}
        }
            
    }
    
    /**
     * Null text yields the current time; text that does not match the pattern yields null. The
     * builder maps a null start to epoch zero but passes a null end time through unchanged.
     * Parsing uses the JVM default time zone.
     */
    public Date transformStringToDate(String str){
        if(str == null)
            return new Date();
        
        
        String format = "MM/dd/yyyy HH:mm:ss";
        
        Date d = null;
        try{
            d = new SimpleDateFormat(format).parse(str);
        }catch(Exception e){}
        return d;
    }
    
    /**
     * A null date becomes blank text, so missing trigger times appear as empty fields.
     */
    public String transformDateToString(Date d){
        if(d == null)
            return "";
        
        String format = "MM/dd/yyyy HH:mm:ss";
        
        return new SimpleDateFormat(format).format(d);
    }
    
    
    // STATE =================================================================================
    
    /**
     * @return Returns the state.
     */
    public String getState() {
        return String.valueOf(state);
    }
    
    /**
     * @param s The state to set.
     */
    public void setState(String s) {
        // Throws NumberFormatException for non-numeric text.
        state = Integer.parseInt(s);
    }
    
    
    /**
     * To be called from outside - 
     * create a schedule operation and 
     * initialize if from this instance 
     * @param isExternal
     * @return XpoScheduledOperation
     */
    public XpoScheduledOperation buildXpoSchedOp(boolean isExternal){
        // Builds through the no-argument overload, then marks the result as external or not.
        XpoScheduledOperation op = buildXpoSchedOp();
        
        if(op != null)
        	op.setExternal(isExternal);
        
        return op;
    }
    
     
    
    /**
     * Creates a scheduled operation from this instance and keeps it as the current one.
     * 
     * @return XpoScheduledOperation
     */
    public XpoScheduledOperation buildXpoSchedOp(){
    	
        // A new operation replaces schedOp on every build, so earlier references held by this
        // builder are dropped.
        schedOp = new XpoScheduledOperation();
        schedOp.setState(this.state);
        
        XpoJobDetails det = new XpoJobDetails();
        det.setPresName(getName());
        det.setDescription(getDescription());
        
        // A missing id (null, blank, or the literal text "null") is replaced by the current
        // millisecond time and stored back, so later builds reuse it; the id also names the
        // trigger and its job.
        String did = getId();
        if(did == null || did.equals("") || did.equals("null")){
            did = String.valueOf(System.currentTimeMillis());
            setId(did);
        }
        
        det.setId(did);
        
        schedOp.setDetails(det);
        
        ArrayList trigl = new ArrayList();
        if(isSimple()){
            
            XpoSimpleTrigger trig = new XpoSimpleTrigger();
            
            // Unparseable start text falls back to epoch zero; a null startDate means the current
            // time.
            Date sDate = transformStringToDate(getStartDate());
            
            if(sDate == null){
                sDate = new Date(0);
            }
            
            trig.setStartTime(sDate);
            // A null endDate means the current time; unparseable text leaves the end time null.
            trig.setEndTime(transformStringToDate(getEndDate()));
            
            long interTime = 0;
            
            String unit = getIntervalTimeUnit();
            
            // intervalTime must hold a whole number or this throws NumberFormatException. For
            // example, "15" with MINUTES gives 900,000 ms, and "2" with any unit text other than
            // seconds or minutes gives 7,200,000 ms.
            long time = Long.parseLong(getIntervalTime());
                      
            if(unit.equals(SECONDS)){
                interTime = time * 1000;
            }
            else if(unit.equals(MINUTES)){
                interTime = time * 1000 * 60;
            }
            else{
                interTime = time * 1000 * 60 * 60;
            }
            
            trig.setRepeatInterval(interTime);
            
            String iterNum = getIterationNumber();
            
            // The word unlim maps to -1; any other text must parse as an integer.
            if(iterNum.equals("unlim"))
                trig.setRepeatCount(-1);
            else
                trig.setRepeatCount(Integer.parseInt(iterNum));
            
            trig.setName(getId());
            trig.setJobName(getId());
            // Both trigger and job use the group "DEFAULT".
            trig.setJobGroup("DEFAULT");
            trig.setGroup("DEFAULT");
            
            trigl.add(trig);
            
        }
        else if(isCron()){
            
            // A non-null date-filter expression skips the field-based assembly entirely.
            String expSummary = getCronExpressionFromDateFilter();
            
            StringBuffer cronExpBuf = new StringBuffer();
            
            if(expSummary == null){
                
                if(isEverySecond()){
                    cronExpBuf.append("*");
                }
                else{
                    // Seconds are rebuilt as ten*10+unit, so "3" and "5" give 35, and with
                    // secondsInterval "10" the field becomes "35/10".
                    int seconTen = Integer.parseInt(getSecondTen());
                    seconTen *= 10;
                    int seconUnit = Integer.parseInt(getSecondUnit());
                    seconTen += seconUnit;
                    cronExpBuf.append(seconTen);
                    if(!secondsInterval.equals("0")){
                        cronExpBuf.append("/" + secondsInterval);
                    }
                }
            
                cronExpBuf.append(" ");

                if(isEveryMinute()){
                    cronExpBuf.append("*");
                }
                else{
                    int minuteTen = Integer.parseInt(getMinutesTen());
                    minuteTen *= 10;
                    int minuteUnit = Integer.parseInt(getMinuteUnit());
                    minuteTen += minuteUnit;
                    cronExpBuf.append(minuteTen);
                    if(!minutesInterval.equals("0")){
                        cronExpBuf.append("/" + minutesInterval);
                    }
                }
            
                cronExpBuf.append(" ");

                if(isEveryHour()){
                    cronExpBuf.append("*");
                }
                else{
                    StringBuffer sb = new StringBuffer();
                    
                    // An hour list wins over a range or a single hour: [8,12,16] is written
                    // "8,12,16".
                    if(getHoursInDay() != null){
                        Integer[] hid = getHoursInDay();
                        for(int i=0; i<hid.length; i++){
                            if(sb.length() > 0)
                                sb.append(",");
                            sb.append(String.valueOf(hid[i]));
                        }
                        cronExpBuf.append(sb.toString());
                    }
                    else if(getHoursEnd() != null){
                        // With an end hour the range is written with an inclusive end of
                        // hoursEnd-1: hours "9" and end "17" give "9-16"; end "0" is read as 24,
                        // so hours "20" give "20-23".
                        int hs = Integer.parseInt(getHours());
                        int he = Integer.parseInt(getHoursEnd());
                        
                        if(he == 0)
                            he = 24;
                        
                        // A range that wraps past midnight, such as start 22 and end 6 (22 > 5),
                        // is written "22-23,0-5" when the split setting is on and "22-5" when it
                        // is off.
                        if(splitCronHoursToMidnight && hs > he - 1){
                            cronExpBuf.append(hs);
                            cronExpBuf.append("-");
                            cronExpBuf.append("23");
                            cronExpBuf.append(",");
                            
                            cronExpBuf.append("0");
                            cronExpBuf.append("-");
                            cronExpBuf.append(he - 1);
                        }
                        else{
                            cronExpBuf.append(hs);
                            cronExpBuf.append("-");
                            cronExpBuf.append(he - 1);
                        }
                    }
                    else{
                        // A single hour with an optional step: hours "0" and step "3" give "0/3".
                        cronExpBuf.append(getHours());
                        if(!hoursInterval.equals("0")){
                            cronExpBuf.append("/" + hoursInterval);
                        }
                    }
                }
            
                cronExpBuf.append(" ");

                // Day-of-month is written only for the month-day type; otherwise it is "?".
                if(isDayInMonth()){
                	
                	if(isAllDayInMonth()){
                        cronExpBuf.append("*");
                	}
                    else{
                        
                        Integer[] daysi = getDayInMonth();
                        for(int i=0; i<daysi.length; i++){
                            cronExpBuf.append(daysi[i]);
                            if(i != daysi.length -1){
                                cronExpBuf.append(",");
                            }
                        }
                    }
                }
                else{
                    cronExpBuf.append("?");
                }
            
                cronExpBuf.append(" ");
                
                Integer[] mont = getMonth();
                
                // Months are listed only for the month-day type with a non-empty month array;
                // every other case writes "*".
                if(mont == null || mont.length <= 0  || !isDayInMonth()){
                    cronExpBuf.append("*");
                }
                else{

                    for(int i=0; i<mont.length; i++){
                        cronExpBuf.append(mont[i]);
                        if(i != mont.length - 1){
                            cronExpBuf.append(",");
                        }
                        
                    }
                }
            
                cronExpBuf.append(" ");
            
                // Day-of-week is written only for the week-day type; otherwise it is "?".
                if(isDayInWeek()){
                    if(isAllDayInWeek()){
                        cronExpBuf.append("*");
                    }
                    else{
                        Integer[] dofw = getDays();
                        for(int i=0; i<dofw.length; i++){
                            cronExpBuf.append(dofw[i]);
                            if(i != dofw.length - 1){
                                cronExpBuf.append(",");
                            }
                        }
                    }
                }
                else{
                    cronExpBuf.append("?");
                }
            
                cronExpBuf.append(" ");
                
                // The year field is always "*", giving seven fields. For example, second 0, minute
                // 30, hour 9 and week days [2,4] build "0 30 9 ? * 2,4 *".
                cronExpBuf.append("*");
                
                expSummary = cronExpBuf.toString();
                
            }
            
            XpoCronTrigger ctrig = new XpoCronTrigger();
            
            // Same date rules as the simple trigger: unparseable start becomes epoch zero, null
            // end becomes now.
            Date sDate = transformStringToDate(getStartDate());
            
            if(sDate == null){
                sDate = new Date(0);
            }
            
            ctrig.setStartTime(sDate);
            
            ctrig.setEndTime(transformStringToDate(getEndDate()));
            
            // A rejected expression is logged and the trigger is reset with an empty expression,
            // logging a second failure if that is rejected too; either way the trigger is still
            // named and added.
            try {
            	ctrig.setCronExpression(expSummary);
			} catch (Exception e) {
				log.error("Failed to set cron expression - " + expSummary, e);
				try { 
					ctrig.setCronExpression("");
				} catch (Exception ex) {
					log.error("Failed to set empty cron expression", ex);
				}
			}
            
            ctrig.setName(getId());
            ctrig.setJobName(getId());
            ctrig.setJobGroup("DEFAULT");
            ctrig.setGroup("DEFAULT");
            
            // Applied only when keepMisfireBehavior is set, mirroring the read in updateFromOp.
            if(isKeepMisfireBehavior()){
                ctrig.setMisfireInstruction(getMisfireInstruction());
                ctrig.setIgnoreFirstMisfire(isIgnoreFirstMisfire());
                
                if(ctrig.getMisfireInstruction() == 1 &&
                ctrig.isIgnoreFirstMisfire()){
                    // start from the next fire time so the first misfire is skipped
                    Date startTime = ctrig.getFireTimeAfter(new Date());
                    ctrig.setStartTime(startTime);
                }
            }
            
            trigl.add(ctrig);
        }
        
        // Triggers are attached before the hook runs, so an override sees a complete operation.
        schedOp.setTriggers(trigl);
        
        updateSchedulerTriggers(trigl);
        
        return schedOp;
    }
 
    /**
     * Empty hook that receives the freshly built triggers; subclasses override it to pass them on.
     */
    protected void updateSchedulerTriggers(List triggers){}
    
    /**
     * Wraps one cron expression in an operation with fixed details (id "id", name "name", type
     * "op") and an ActionJob whose action id is "dummy", in state 1. A null or empty expression,
     * or one the trigger rejects (after logging), returns null.
     */
    public static XpoScheduledOperation createXpoScheduledOperation(String cron){
        
        if(cron == null || cron.equals(""))
            return null;
            
        XpoScheduledOperation xpo = new XpoScheduledOperation();
        XpoCronTrigger trigger = new XpoCronTrigger();
        XpoJobDetails details = new XpoJobDetails();
        
        ActionJob job = new ActionJob();
        job.setActionrId("dummy");
        
        details.setId("id");
        details.setDescription("");
        details.setName("name");
        details.setType("op");
        details.setXpoJob(job);
        
        trigger.setName("name");
        try {
        	trigger.setCronExpression(cron);
		} catch (Exception e) {
			log.error("Failed to set cron expression " + cron + " when creating a scheduled operation", e);
			return null;
		}
        
        LinkedList triggers = new LinkedList();
        triggers.add(trigger);
        
        xpo.setState(1);
        xpo.setTriggers(triggers);
        xpo.setDetails(details);
        
        return xpo;
        
    }
    
    /**
     * Generate cron expression based on dateFilter
     * @return Cron expression
     */
    public String getCronExpressionFromDateFilter(){
        // Only a filter with time operation type 1 yields an expression. Type 2 fires on second 0
        // of minute 0 every timeGap hours, so a gap of 3 gives "0 0 0/3 * * ? *"; type 1 fires
        // every timeGap minutes. Any other case returns null, so the builder falls back to the
        // cron fields.
        if(dateFilter == null)
            return null;
        
        int opType = dateFilter.getTimeOpType();
        
        if(opType != 1)
            return null;
        
        long timeGap = dateFilter.getTimeGap();
        
        int timeType = dateFilter.getTimeType();
        String cronExp = null;
        
        if(timeType == 2){
            cronExp = "0 0 0/" + timeGap + " * * ? *";
        }
        else if(timeType == 1){
            cronExp = "0 0/" + timeGap + " * * * ? *";
        }
        
        return cronExp;
    }
    
    /**
     * @return Returns the schedOp.
     */
    public XpoScheduledOperation getXpoScheduledOperation() {
        return schedOp;
    }
    
    /**
     * @param _dayType The dayType to set.
     */
    public void setDayType(String _dayType) {
        dayType = _dayType;
    }
    /**
     * @return Returns the dayInMonth.
     */
    public Integer[] getDayInMonth() {
        return dayInMonth;
    }
    
    /**
     * @return Returns true if day refers to month.
     */
    public boolean isDayInMonth(){
        // A null dayType is neither month nor week, so both day fields are built as "?".
        if(dayType == null)
            return false;
        return dayType.equals(DAY_OF_MONTH);
    }
    
    /**
     * @return Returns true if day refers to week.
     */
    public boolean isDayInWeek(){
        if(dayType == null)
            return false;
        return dayType.equals(DAY_OF_WEEK);
    }
    
    /**
     * @param dayInMonth The dayInMonth to set.
     */
    public void setDayInMonth(Integer[] dayInMonth) {
        this.dayInMonth = dayInMonth;
    }
    /**
     * @return Returns the days.
     */
    public Integer[] getDays() {
        return days;
    }
    /**
     * @param days The days to set.
     */
    public void setDays(Integer[] days) {
        this.days = days;
    }
    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }
    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * @return Returns the endDate.
     */
    public String getEndDate() {
        return endDate;
    }
    /**
     * @param endDate The endDate to set.
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    /**
     * @return Returns the hours.
     */
    public String getHours() {
        return hours;
    }
    /**
     * @param hours The hours to set.
     */
    public void setHours(String hours) {
        this.hours = hours;
    }
    
    /**
     * @return Returns the intervalTime.
     */
    public String getIntervalTime() {
        return intervalTime;
    }
    /**
     * @param intervalTime The intervalTime to set.
     */
    public void setIntervalTime(String intervalTime) {
        this.intervalTime = intervalTime;
    }
    /**
     * @return Returns the intervalTimeUnit.
     */
    public String getIntervalTimeUnit() {
        return intervalTimeUnit;
    }
    /**
     * @param intervalTimeUnit The intervalTimeUnit to set.
     */
    public void setIntervalTimeUnit(String intervalTimeUnit) {
        this.intervalTimeUnit = intervalTimeUnit;
    }
    /**
     * @return Returns the iterationNumber.
     */
    public String getIterationNumber() {
        return iterationNumber;
    }
    /**
     * @param iterationNumber The iterationNumber to set.
     */
    public void setIterationNumber(String iterationNumber) {
        this.iterationNumber = iterationNumber;
    }
    /**
     * @return Returns the minutes.
     */
    public String getMinutes() {
        return minutes;
    }
    /**
     * @param minutes The minutes to set.
     */
    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }
    /**
     * @return Returns the minutesTen.
     */
    public String getMinutesTen() {
        return minutesTen;
    }
    /**
     * @param minutesTen The minutesTen to set.
     */
    public void setMinutesTen(String minutesTen) {
        this.minutesTen = minutesTen;
    }
    /**
     * @return Returns the minuteUnit.
     */
    public String getMinuteUnit() {
        return minuteUnit;
    }
    /**
     * @param minuteUnit The minuteUnit to set.
     */
    public void setMinuteUnit(String minuteUnit) {
        this.minuteUnit = minuteUnit;
    }
    /**
     * @return Returns the month.
     */
    public Integer[] getMonth() {
        return month;
    }
    /**
     * @param month The month to set.
     */
    public void setMonth(Integer[] month) {
        this.month = month;
    }
    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return Returns the secondTen.
     */
    public String getSecondTen() {
        return secondTen;
    }
    /**
     * @param secondTen The secondTen to set.
     */
    public void setSecondTen(String secondTen) {
        this.secondTen = secondTen;
    }
    /**
     * @return Returns the secondUnit.
     */
    public String getSecondUnit() {
        return secondUnit;
    }
    /**
     * @param secondUnit The secondUnit to set.
     */
    public void setSecondUnit(String secondUnit) {
        this.secondUnit = secondUnit;
    }
    /**
     * @return Returns the hoursInterval.
     */
    public String getHoursInterval() {
        return hoursInterval;
    }
    /**
     * @param hoursInterval The hoursInterval to set.
     */
    public void setHoursInterval(String hoursInterval) {
        this.hoursInterval = hoursInterval;
    }
    /**
     * @return Returns the hoursIntervalStart.
     */
    public String getHoursIntervalStart() {
        return hoursIntervalStart;
    }
    /**
     * @param hoursIntervalStart The hoursIntervalStart to set.
     */
    public void setHoursIntervalStart(String hoursIntervalStart) {
        this.hoursIntervalStart = hoursIntervalStart;
    }
    /**
     * @return Returns the minutesInterval.
     */
    public String getMinutesInterval() {
        return minutesInterval;
    }
    /**
     * @param minutesInterval The minutesInterval to set.
     */
    public void setMinutesInterval(String minutesInterval) {
        this.minutesInterval = minutesInterval;
    }
    /**
     * @return Returns the minutesIntervalStart.
     */
    public String getMinutesIntervalStart() {
        return minutesIntervalStart;
    }
    /**
     * @param minutesIntervalStart The minutesIntervalStart to set.
     */
    public void setMinutesIntervalStart(String minutesIntervalStart) {
        this.minutesIntervalStart = minutesIntervalStart;
    }
    /**
     * @return Returns the secondsInterval.
     */
    public String getSecondsInterval() {
        return secondsInterval;
    }
    /**
     * @param secondsInterval The secondsInterval to set.
     */
    public void setSecondsInterval(String secondsInterval) {
        this.secondsInterval = secondsInterval;
    }
    /**
     * @return Returns the secondsIntervalStart.
     */
    public String getSecondsIntervalStart() {
        return secondsIntervalStart;
    }
    /**
     * @param secondsIntervalStart The secondsIntervalStart to set.
     */
    public void setSecondsIntervalStart(String secondsIntervalStart) {
        this.secondsIntervalStart = secondsIntervalStart;
    }
    /**
     * @return Returns the startDate.
     */
    public String getStartDate() {
        return startDate;
    }
    /**
     * @param startDate The startDate to set.
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    /**
     * @return Returns the id.
     */
    public String getId() {
        
        // Returns the id as set; the millisecond fallback is assigned only inside buildXpoSchedOp.
        return id;
    }
    /**
     * @param id The id to set.
     */
    public void setId(String id) {
        this.id = id;
    }
    /**
     * @return Returns the isCron.
     */
    public boolean isCron() {
        return isCron;
    }
    /**
     * @param isCron The isCron to set.
     */
    public void setCron(boolean isCron) {
        this.isCron = isCron;
    }
    /**
     * @return Returns the isSimple.
     */
    public boolean isSimple() {
        return isSimple;
    }
    /**
     * @param isSimple The isSimple to set.
     */
    public void setSimple(boolean isSimple) {
        this.isSimple = isSimple;
    }
    /**
     * @param isallday the allDayInMonth to set
     */
    public void setAllDayInMonth(boolean isallday) {
        this.allDayInMonth = isallday;
    }
    
    /**
     * @param isallmonthe the allMonth to set
     */
    public void setAllMonth(boolean isallmonthe) {
        this.allMonth = isallmonthe;
    }
    
    /**
     * 
     * @return true if all days in month
     */
    
    public boolean isAllDayInMonth() {
        return allDayInMonth;
    }
    
    /**
     * 
     * @return true if all months
     */
    
    public boolean isAllMonth(){
    	return allMonth;
    }
    
    public boolean isAllDayInWeek(){
        return allDayInWeek;
    }
    
    public void setAllDayInWeek(boolean allDayInWeek){
        this.allDayInWeek = allDayInWeek;
    }

    /**
     * @return the everyHour
     */
    public boolean isEveryHour() {
        return everyHour;
    }

    /**
     * @param everyHour the everyHour to set
     */
    public void setEveryHour(boolean everyHour) {
        this.everyHour = everyHour;
    }

    /**
     * @return the everyMinute
     */
    public boolean isEveryMinute() {
        return everyMinute;
    }

    /**
     * @param everyMinute the everyMinute to set
     */
    public void setEveryMinute(boolean everyMinute) {
        this.everyMinute = everyMinute;
    }

    /**
     * @return the everySecond
     */
    public boolean isEverySecond() {
        return everySecond;
    }

    /**
     * @param everySecond the everySecond to set
     */
    public void setEverySecond(boolean everySecond) {
        this.everySecond = everySecond;
    }
    
    /**
     * @return the dateFilter
     */
    public DateFilter getDateFilter() {
        return dateFilter;
    }
    
    /**
     * @param dateFilter the dateFilter to set
     */
    public void setDateFilter(DateFilter dateFilter) {
        this.dateFilter = dateFilter;
    }
    
    /**
     * @return the hoursInDay
     */
    public Integer[] getHoursInDay() {
        return hoursInDay;
    }

    /**
     * @param hoursInDay the hoursInDay to set
     */
    public void setHoursInDay(Integer[] hoursInDay) {
        this.hoursInDay = hoursInDay;
    }

    /**
     * @return the minutesInHour
     */
    public Integer[] getMinutesInHour() {
        return minutesInHour;
    }

    /**
     * @param minutesInHour the minutesInHour to set
     */
    public void setMinutesInHour(Integer[] minutesInHour) {
        this.minutesInHour = minutesInHour;
    }
    
    /**
     * @return the hoursEnd
     */
    public String getHoursEnd() {
        return hoursEnd;
    }

    /**
     * @param hoursEnd the hoursEnd to set
     */
    public void setHoursEnd(String hoursEnd) {
        this.hoursEnd = hoursEnd;
    }

    /**
     * @return the minutesTenEnd
     */
    public String getMinutesTenEnd() {
        return minutesTenEnd;
    }

    /**
     * @param minutesTenEnd the minutesTenEnd to set
     */
    public void setMinutesTenEnd(String minutesTenEnd) {
        this.minutesTenEnd = minutesTenEnd;
    }

    /**
     * @return the minuteUnitEnd
     */
    public String getMinuteUnitEnd() {
        return minuteUnitEnd;
    }

    /**
     * @param minuteUnitEnd the minuteUnitEnd to set
     */
    public void setMinuteUnitEnd(String minuteUnitEnd) {
        this.minuteUnitEnd = minuteUnitEnd;
    }
    
    /**
     * @return the keepMisfireBehavior
     */
    public boolean isKeepMisfireBehavior() {
        return keepMisfireBehavior;
    }

    /**
     * @param keepMisfireBehavior the keepMisfireBehavior to set
     */
    public void setKeepMisfireBehavior(boolean keepMisfireBehavior) {
        this.keepMisfireBehavior = keepMisfireBehavior;
    }

    /**
     * @return the misfireInstruction
     */
    public int getMisfireInstruction() {
        return misfireInstruction;
    }

    /**
     * @param misfireInstruction the misfireInstruction to set
     */
    public void setMisfireInstruction(int misfireInstruction) {
        this.misfireInstruction = misfireInstruction;
    }

    /**
     * @return the ignoreFirstMisfire
     */
    public boolean isIgnoreFirstMisfire() {
        return ignoreFirstMisfire;
    }

    /**
     * @param ignoreFirstMisfire the ignoreFirstMisfire to set
     */
    public void setIgnoreFirstMisfire(boolean ignoreFirstMisfire) {
        this.ignoreFirstMisfire = ignoreFirstMisfire;
    }

    /**
     * Clears every trigger and schedule field back to its default, including dateFilter, but keeps
     * name, description, id, state, schedOp, the misfire settings and the midnight-split setting,
     * so updateFromOp or putFromCronExp can refill without leftovers.
     */
    public void resetTriggers(){
        
        isSimple = false;
        isCron = false;
        
        startDate = null;
        endDate = null;
        
        intervalTimeUnit = null;
        iterationNumber = null;
        intervalTime = null;
        
        days = null;
        month = null;
        allMonth = false;
        dayInMonth = null;
        allDayInMonth = false;
        allDayInWeek = false;
        
        everySecond = false;
        everyMinute = false;
        everyHour = false;
        
        hours = null;
        minutes = null;
        minutesTen = null;
        minuteUnit = null;
        secondTen = null;
        secondUnit = null;
        dayType  = null;
        
        secondsIntervalStart = "0";
        secondsInterval = "0";
        minutesIntervalStart = "0";
        minutesInterval = "0";
        hoursIntervalStart = "0";
        hoursInterval = "0";
        
        dateFilter = null;
        
        hoursInDay = null;
        minutesInHour = null;
        
        hoursEnd = null;
        minutesTenEnd = null;
        minuteUnitEnd = null;
    }
    
    /**
     * True when any of the second, minute or hour steps is non-empty and not "0", checked in that
     * order.
     */
    public boolean isRepeat(){
    	
    	String si = getSecondsInterval();
    	String mi = getMinutesInterval();
    	String hi = getHoursInterval();
    	String repeatDailyValue = si.length() > 0 && !si.equals("0") ? si : 
    							(mi.length() > 0 && !mi.equals("0") ? mi :
    							(hi.length() > 0 && !hi.equals("0") ? hi : ""));

    	return repeatDailyValue.length() > 0;
    }
    
    /**
     * Resets only the trigger kind flags and takes the new state and operation; no trigger data is
     * read, which takes a separate updateFromOp call.
     */
    public void update(XpoScheduledOperation op){
    	
    	isSimple = false;
        isCron = false;
        state = op.getState();
        schedOp = op;
    }

    /**
     * Derives form values from the cron fields: the frequency (daily, day of week, day of month or
     * none), whether a daily run is once or repeated and with which step, start and stop flags,
     * and selection lists for week days and months. Local days, months, hoursInDay and
     * minutesInHour shadow the fields of the same names.
     */
    public JSONObject toJsonObject(){
    	
    	String startDate = getStartDate();
		String endDate = getEndDate();
		String intervalTime = "";
		String intervalUnit = "";
		String iterNum = "";
		String secsel = "";
		String minsel = "";
		String hrsel = "";
		
		Integer days[] = null,
		        months[] = null;
		Integer[] hoursInDay = null,
		          minutesInHour = null;
		HashSet dset = new HashSet();
		HashSet mset = new HashSet();
		
		String  h ="", 
		        he = "", 
		        m = "", 
		        me = "", 
		        mt = "", 
		        mu = "",
		        met = "",
		        meu = "",
		        st = "",
		        su = "",
		        s = "", 
		        ss = "",
		        si = "",
		        ms = "",
		        mi = "",
		        hs = "",
		        hi = "",
		        chi = "";
		
		String dayOfMonth = "";
		
		startDate= getStartDate();
		endDate= getEndDate();
		
		if(isSimple()){
			intervalTime = getIntervalTime();
			intervalUnit = getIntervalTimeUnit();
			
			if(intervalUnit.equals("seconds"))
				secsel = "selected";
			else if(intervalUnit.equals("minutes"))
				minsel = "selected";
			else
				hrsel = "selected";
			
			iterNum = getIterationNumber();
		}
		else if(isCron()){
			// Days come from the week list or the month-day list depending on dayType; dayOfMonth
			// is filled only when exactly one month day is set.
			if(isDayInWeek()){
				days = getDays();
			}
			else if(isDayInMonth()){
				days = getDayInMonth();
				months = getMonth();
				
				if(days != null && days.length == 1){
				    dayOfMonth = String.valueOf(days[0]);
				}
			}
			
			// Without a dayType, days is still null here and no day is selected.
			if(days != null)
				for(int d=0; d < days.length; d++)
					dset.add(days[d]);
			
			if(months != null)
				for(int d=0; d < months.length; d++)
					mset.add(months[d]);
			
			// The start hour is padded to two digits, so "9" becomes "09", and null or empty
			// becomes "00".
			h = getHours();
			
			if(h != null && h.length() != 0){
				if(h.length() == 1)
					h = "0" + h;
			}
			else 
				h = "00";
			
			he = getHoursEnd();
			
			mt = getMinutesTen();
			mu = getMinuteUnit();
			m = mt + mu;
			
			met = getMinutesTenEnd();
			meu = getMinuteUnitEnd();
			// Each missing end-minute digit counts as "0", so both missing gives "00".
			me = (met != null ? met : "0") + 
				 (meu != null ? meu : "0");
			
			st = getSecondTen();
			su = getSecondUnit();
			s = st + su;
			
			si = getSecondsInterval();
			mi = getMinutesInterval();
			hi = getHoursInterval();
			
			minsel = "selected";
			
			hoursInDay = getHoursInDay();
			minutesInHour = getMinutesInHour();
		}
    	
		// The step shown is the first non-empty, non-"0" value among the seconds, minutes and
		// hours steps; outside cron mode all three stay "", so it is empty.
		String repeatDailyValue = si.length() > 0 && !si.equals("0") ? si : 
							(mi.length() > 0 && !mi.equals("0") ? mi :
							(hi.length() > 0 && !hi.equals("0") ? hi : ""));
		
		// With no step, an hour list supplies one from its first two entries, so [8,12,16] gives
		// "4" and also marks the hour step as selected through chi.
		if(repeatDailyValue.length() == 0){
			if(hoursInDay != null && hoursInDay.length > 1){
				repeatDailyValue = String.valueOf(hoursInDay[1].intValue() - hoursInDay[0].intValue());
				if(repeatDailyValue.length() > 0)
					chi = repeatDailyValue;
			}
		}
		
		boolean repeat = repeatDailyValue.length() > 0;
    	
		// Monthly, weekly and daily all require an active schedOp; monthly is also ruled out when
		// every month was selected by "*".
		boolean monthly = isDayInMonth() && !isAllMonth() && schedOp != null && schedOp.isActive();
		boolean weekly = isDayInWeek() && schedOp != null && schedOp.isActive();
		boolean hasInterval = (hi != null && hi.length() > 0 && !hi.equals("0")) || (chi != null && chi.length() > 0 && !chi.equals("0")) ||
							   (mi != null && mi.length() > 0 && !mi.equals("0")) || (si != null && si.length() > 0 && !si.equals("0"));
		
		boolean dailyStart = hasInterval ? (h != null && h.length() > 0 && !h.equals("0")) || (mt != null && mt.length() > 0 && !mt.equals("0")) ||
										    (mu != null && mu.length() > 0 && !mu.equals("0")) 
		 							   : (h != null && h.length() > 0 && mt != null && mt.length() > 0 && mu != null && mu.length() > 0);
		
		if(!dailyStart){
			dailyStart = hoursInDay != null && hoursInDay.length > 0;
		}
		
		boolean dailyStop = hasInterval && ((he != null && he.length() > 0 && !he.equals("0")) || (met != null && met.length() > 0 && !met.equals("0")) || 
											 (meu != null && meu.length() > 0 && !meu.equals("0")));
		
		if(!dailyStop){
			dailyStop = hoursInDay != null && hoursInDay.length > 0;
		}
		
		// Daily excludes the monthly and weekly cases and needs at least one of a start, a stop or
		// a repeat step.
		boolean daily = !monthly && !weekly && (dailyStart || dailyStop || repeat) && schedOp != null && schedOp.isActive();
		
		// With neither a start nor a stop, dailyType is reported as repeat even when
		// dailyRepeatValue is empty.
		if(!dailyStart && !dailyStop)
			repeat=true;
		
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setMinimumIntegerDigits(2);
    	
		// Seconds win over minutes, and minutes over hours; with none selected dailyRepeatType
		// stays "hour".
		boolean secIntervalSelected = si != null && si.length() > 0 && !si.equals("0");
		boolean minIntervalSelected = !secIntervalSelected && (mi != null && mi.length() > 0 && !mi.equals("0"));
		boolean hourIntervalSelected = !secIntervalSelected && !minIntervalSelected && ((hi != null && hi.length() > 0 && !hi.equals("0")) || (chi != null && chi.length() > 0  && !chi.equals("0")));
		
		HashSet dailyRepeatValues = new HashSet();
		dailyRepeatValues.add("second");
		dailyRepeatValues.add("minute");
		dailyRepeatValues.add("hour");
		
		String frequency = "none";
		if(daily)
			frequency = "daily";
		else if(weekly)
			frequency = "dayOWeek";
		else if(monthly)
			frequency = "dayOMon";
		
		JSONObject jsonObj = new JSONObject();
		
		// Fallback id and name are used only in the JSON and are not stored back into the fields.
		String id = getId();
		if(id == null || id.length() == 0)
			id = createId();
		
		String name = getName();
		if(name == null || name.length() == 0)
			name = createName();
		
		jsonObj.put("ID",id);
		jsonObj.put("Name",name);
		jsonObj.put("frequency",frequency);
		
		String dailyType = "once";
		if(repeat)
			dailyType = "repeat";
		
		jsonObj.put("dailyType",dailyType);
		jsonObj.put("trigType","1");
		jsonObj.put("dailyRepeatValue",repeatDailyValue);
		
		String dailyRepeatType = "hour";
		if(secIntervalSelected)
			dailyRepeatType = "second";
		else if(minIntervalSelected)
			dailyRepeatType = "minute";
		else if(hourIntervalSelected)
			dailyRepeatType = "hour";	
		
		jsonObj.put("dailyRepeatType", dailyRepeatType);
				
		jsonObj.put("dailyStart",dailyStart);
		// The raw fields are written here, not the padded h, so an hours value of "9" is sent as
		// "9".
		jsonObj.put("hours",hours);
		jsonObj.put("minutes",minutes);
		
		jsonObj.put("dailyStop",dailyStop);
		jsonObj.put("hoursEnd",hoursEnd);
		
		// Delegates to an overridable method so subclasses can report more than the single default
		// entry.
		JSONArray executionInfosJsonArr = getExecutionInfosJsonObj();
		jsonObj.put("executionInfos",executionInfosJsonArr);
		
		JSONArray weekDays = new JSONArray();
		HashSet<String> daysSet = new HashSet<String>();
		if(days != null){
			for(int i=0; i < days.length; i++)
				daysSet.add(String.valueOf(days[i]));
		}
		
		// Orders the seven entries from the Calendar first day of week (1 is Sunday in
		// java.util.Calendar). With startDay 1, i=0 gives name index 1 and value 2, and i=6 gives
		// (6+1)%7 = 0, name index 0 and value 1, so values run 2 to 7 and then 1. An entry is
		// selected when its value is in days.
		int startDay = Calendar.getInstance().getFirstDayOfWeek();
		int dow;
		String dowName;
		for(int i=0; i<=6; i++){
			
			JSONObject dayObj = new JSONObject();
			
			dow = (i + startDay) % 7;
			dowName = DateUtil.WEEK_DAYS_NAMES[dow];
			
			dow = dow + 1;
			
			boolean selected = daysSet.contains(String.valueOf(dow));
			
			dayObj.put("name",dow);
			dayObj.put("display_name",dowName);
			dayObj.put("selected",selected);
			
			weekDays.add(dayObj);
		}
		
		jsonObj.put("weekDays",weekDays);
		
		JSONArray monthsObj = new JSONArray();
		HashSet<String> monthsSet = new HashSet<String>();
		if(months != null){
			for(int i=0; i < months.length; i++)
				monthsSet.add(String.valueOf(months[i]));
		}
		
		int month;
		String monthName;
		
		// Entries carry names 1 to 12 with display names taken from index i-1, and are selected
		// when the number is in the month list.
		for(int i=1; i<=12; i++){
			
			JSONObject monthObj = new JSONObject();
			
			month = i - 1;
			monthName = DateUtil.MONTHS_NAMES[month];
			
			boolean selected = monthsSet.contains(String.valueOf(i));
			
			monthObj.put("name",i);
			monthObj.put("display_name",monthName);
			monthObj.put("selected",selected);
			
			monthsObj.add(monthObj);
		}
		
		jsonObj.put("months",monthsObj);

		jsonObj.put("dayOfMonth",dayOfMonth);
		
		return jsonObj;
    	
    }

    /**
     * Wraps the single execution info in an array; a null from an override leaves the array empty.
     */
    protected JSONArray getExecutionInfosJsonObj(){
    	
    	JSONArray executionInfosJsonArr = new JSONArray();
    	JSONObject executionInfoJsonObj = getExecutionInfoJsonObj();
    	
    	if(executionInfoJsonObj != null)
    		executionInfosJsonArr.add(executionInfoJsonObj);

    	return executionInfosJsonArr;
    }
    
    protected JSONObject getExecutionInfoJsonObj(){
    	
		// Unknown parts are shown as the placeholders HH, MM and SS; an empty hour becomes "00"
		// and a one-digit hour is padded. Minutes and seconds are used only when both of their
		// digits are set.
		String h = getHours();
		
		if(h == null)
			h = "HH";
		else if(h.length() == 0)
			h = "00";
		else if(h.length() == 1)
			h = "0" + h;
	
		String mt = getMinutesTen();
		String mu = getMinuteUnit();
		
		String m = "MM";
		if(mt != null && mu != null)
			m = mt + mu; 
		
		String st = getSecondTen();
		String su = getSecondUnit();
	
		String s = "SS";
		if(st != null && su != null)
			s = st + su; 
		
		JSONObject executionInfoJsonObj = new JSONObject();
		
		executionInfoJsonObj.put("hoursOnce",h);
		executionInfoJsonObj.put("minutesOnce",m);
		executionInfoJsonObj.put("secondsOnce",s);

		return executionInfoJsonObj;
    }
}
