/*
 * Turns scheduling input into XpoScheduledOperation instances for action, report, verifier,
 * collection, log collection policy, export and account jobs; the input is either HTTP request
 * parameters whose names carry a caller-chosen suffix or a JSON object. getScheduledOpInfo and
 * getScheduledOpInfoFromJson parse and validate the input into an XpoScheduledOpInfo and add
 * messages to the caller's ErrorModel. The job methods then copy that holder into a fresh builder
 * with updateBuilderFromInfo and call buildXpoSchedOp; getScheduledOperation is the exception and
 * reads its own parameters. When there are several daily execution times, a builder is made per
 * time and the results are wrapped in a MultiScheduledOperation. The public builders return null
 * whenever the ErrorModel holds any error, including errors it held before the call, so callers
 * read failures from that model.
 */
package zalmerio.eye.scheduler.ui;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.admin.builders.CollectionUnitJobBuilder;
import zalmerio.eye.logcollection.admin.builders.LogCollectionPolicyJobBuilder;
import zalmerio.eye.reports.ReportJobBuilder;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.widgets.view.ExportAppJobBuilder;
import zalmerio.eye.site.widgets.view.ExportWidgetsViewJobBuilder;

/**
 * Only static methods and two nested holder classes; nothing is kept between calls, so each call's
 * state lives in the ErrorModel and XpoScheduledOpInfo passed along.
 */
public class SchedulerHelper {
	
	/**
	 * Same as the four-argument form with isAction true, so a non-empty actionId parameter is
	 * required.
	 */
	public static XpoScheduledOperation getScheduledOperation(HttpServletRequest request, String suffix,ErrorModel errmodel) {
		return getScheduledOperation(request,suffix,errmodel,true);
	}
	/**
	 * Reads the form fields named with the given suffix, e.g. suffix "2" reads "Name2" and
	 * "trigType2", and validates them. Only when the ErrorModel is still empty does it fill an
	 * ActionJobBuilder and build the operation. Unlike getScheduledOpInfo, it takes start and end
	 * dates and the time fields straight from the request and handles both "simple" and "cron"
	 * triggers. Returns null on any recorded error.
	 */
	public static XpoScheduledOperation getScheduledOperation(HttpServletRequest request, String suffix,ErrorModel errmodel, boolean isAction) {
		// Without this, concatenating a null suffix would look up parameters such as "Namenull".
		if(suffix == null) suffix = "";
        String name = request.getParameter("Name"+suffix);
        String description = request.getParameter("Description"+suffix);
        String id =request.getParameter("Id"+suffix);
        String actionId = request.getParameter("actionId"+suffix);
        String startDate = request.getParameter("startDate"+suffix);
        String endDate= request.getParameter("endDate"+suffix);
        String intervalTimeUnit = request.getParameter("intervalTimeUnit"+suffix);
        String iterNumber = request.getParameter("iterationNumber"+suffix);
        String interTime = request.getParameter("intervalTime"+suffix);
        // getParameterValues returns every value of a multi-valued field such as a checkbox group,
        // or null when none was sent; the checks below treat null and an empty array alike.
        String[] daywarr = request.getParameterValues("dayw"+suffix);

        String[] montharr = request.getParameterValues("Month"+suffix);
        String[] dayInMonarr = request.getParameterValues("DayInMonth"+suffix);

        String hours = request.getParameter("Hours"+suffix);
        String minutTens = request.getParameter("minutesTens"+suffix);
        String minutUnit = request.getParameter("minutesUnit"+suffix);
        String secTen = request.getParameter("secondTen"+suffix);
        String secUnit =  request.getParameter("secondUnit"+suffix);
        String trigType = request.getParameter("trigType"+suffix);
        String typeDay = request.getParameter("typeDay"+suffix);
        String state = request.getParameter("State"+suffix);
        String hoursInterval = request.getParameter("hoursInterval"+suffix);
        String minutesInterval = request.getParameter("minutesInterval"+suffix);

        //validate input
        if(name == null || name.equals(""))
    		errmodel.addError("No Name was supplied.");
        // trigType decides which branch runs below, so a missing value must be caught before the
        // build.
        if(trigType == null || trigType.equals(""))
    		errmodel.addError("Please specify scheduling method");
        // With isAction false an operation may be built without any actionId.
        if(isAction && (actionId == null || actionId.equals("")))
        	errmodel.addError("Please create Tasks first.");
        // A missing interval adds two messages, because parseInt on null or "" also throws and
        // lands in the catch; "0" or "-5" adds the positive-period message, and "abc" adds the
        // valid-number message.
        if(trigType != null && trigType.equals("simple")){
        	if(interTime == null || interTime.equals(""))
        		errmodel.addError("Please specify interval period");
        	try{
        		int i = Integer.parseInt(interTime);
        		if(i<=0)
            		errmodel.addError("Please specify a positive interval period");
        	} catch(Exception ie){
        		errmodel.addError("Interval period must be a valid positive number");
        	}
        }
        if(trigType != null && trigType.equals("cron")){
        	// typeDay "dayOWeek" needs at least one dayw value, and "dayOMon" needs at least one
        	// DayInMonth and one Month value; any other non-empty typeDay passes this check and
        	// later gets no day settings.
        	if(typeDay != null && !typeDay.equals("")){
        		if(typeDay.equals("dayOWeek") && (daywarr == null||daywarr.length==0))
        			errmodel.addError("Please specify days in week");
        		else if(typeDay.equals("dayOMon") && (dayInMonarr == null ||dayInMonarr.length == 0||montharr == null || montharr.length==0))
        			errmodel.addError("Please specify months and days");
        	}else
        		errmodel.addError("Please specify schedule details");
        }
        // Returning here keeps trigType non-null for the equals calls below; errors added before
        // this call also end it here.
        if(errmodel.getErrorCount() != 0)
        	return null;

        ActionJobBuilder builder = new ActionJobBuilder();
        builder.setId(id);
        builder.setName(name);
        builder.setDescription(description);
        builder.setActionId(actionId);
        builder.setState(state);
   		builder.setStartDate(startDate);
   		builder.setEndDate(endDate);
        // A trigType that is neither "simple" nor "cron" passed validation as non-empty and
        // reaches the build with neither flag set.
        if(trigType.equals("simple"))
        {
        	builder.setSimple(true);
       		// The interval values go to the builder as raw strings; intervalTime alone was checked
       		// to be a positive integer.
       		builder.setIntervalTime(interTime);
       		builder.setIntervalTimeUnit(intervalTimeUnit);
       		builder.setIterationNumber(iterNumber);		
        }else
        	if(trigType.equals("cron")){
        		builder.setCron(true);
        		if(typeDay.equals("dayOWeek"))
        		{
        			builder.setDayType("dayw");
        			// These conversions sit outside the try block, so a non-numeric day value
        			// leaves this method as NumberFormatException instead of as an ErrorModel
        			// message.
        			Integer[] darr = new Integer[daywarr.length];
        			for(int i = 0; i<darr.length;i++)
        			darr[i] = new Integer(daywarr[i]);
        			builder.setDays(darr);
        		}else if(typeDay.equals("dayOMon"))
        		{
        			builder.setDayType("dayt");
        			Integer[] darr = new Integer[dayInMonarr.length];
        			for(int i = 0; i<darr.length;i++){
        				// "all" stands for every day: the flag is set and the array is replaced by
        				// an empty one, which drops entries already parsed. For ["5", "all"], darr
        				// ends up empty and allDayInMonth is true.
        				if(dayInMonarr[i].equals("all")){
        					builder.setAllDayInMonth(true);
        					darr = new Integer[0];
        					break;
        				}
        				darr[i] = new Integer(dayInMonarr[i]);
        			}
        			builder.setDayInMonth(darr);

        			// Months follow the same rule: a value "all" sets allMonth and leaves an empty
        			// month array.
        			Integer[] marr = new Integer[montharr.length];
        			for(int i = 0; i<marr.length;i++){
        				if(montharr[i].equals("all")){
        					builder.setAllMonth(true);
        					marr = new Integer[0];
        					break;
        				}
        				marr[i] =new  Integer(montharr[i]);
        			}
        			builder.setMonth(marr);
        		}
        		builder.setHours(hours);
        		builder.setMinutesTen(minutTens);
        		builder.setMinuteUnit(minutUnit);
        		builder.setSecondTen(secTen);
        		builder.setSecondUnit(secUnit);
        		builder.setMinutesInterval(minutesInterval);
        		builder.setHoursInterval(hoursInterval);

        		// Minute "00" with a one-minute interval marks the job as running every minute.
        		// All three fields must be present, because equals on a missing one throws
        		// NullPointerException.
        		if(minutTens.equals("0") && minutUnit.equals("0") && minutesInterval.equals("1"))
        			builder.setEveryMinute(true);

        		// Likewise, start hour "0" with a one-hour interval marks it as running every
        		// hour.
        		if(hours.equals("0") && hoursInterval.equals("1"))
        			builder.setEveryHour(true);
        	}

        XpoScheduledOperation ops = null;

    	// Builder validation messages from IllegalArgumentException reach the user unchanged; any
    	// other failure is reported with the generic time-rule message.
    	try{
			ops = builder.buildXpoSchedOp();

		}catch(IllegalArgumentException e){//validation
			errmodel.addError(e.getMessage());
		} 
		catch (Exception e) {
			errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
		}
		// A failed build leaves ops null and an error recorded, so the caller gets null together
		// with an explanation.
		if(errmodel.getErrorCount() != 0)
			return null;
        return ops;
	}

	/**
	 * Report jobs: parses the request into an XpoScheduledOpInfo, then builds one ReportJobBuilder
	 * per daily execution time when there are several, or a single builder otherwise, always
	 * passing true to buildXpoSchedOp.
	 */
	public static XpoScheduledOperation getReportScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
			List dailyExecutions = info.dailyExecutionInfos;
			// A list with exactly one entry is not treated as multi. The else branch passes
			// position -1, so the builder takes info's top-level time fields, which the parser
			// overwrote with each execution row it read.
			boolean isMulti = (dailyExecutions != null && dailyExecutions.size()>1);
			List<XpoScheduledOperation> schedOps = new LinkedList<XpoScheduledOperation>();
			ReportJobBuilder builder = null;
			XpoScheduledOperation ops = null;
			if(isMulti){
				// Each time gets its own builder, whose id is info.id with the position appended;
				// the first failing build returns null and discards the operations already built.
				for(int i=0;i<dailyExecutions.size();i++){
					builder = new ReportJobBuilder();
					updateBuilderFromInfo(builder,info,i);
					try{
						ops = builder.buildXpoSchedOp(true);
						schedOps.add(ops);
					}catch(IllegalArgumentException e){//validation
						errmodel.addError(e.getMessage());
					}
					catch (Exception e) {
						errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
					}
					if(errmodel.getErrorCount() != 0)
						return null;
				}
			}
			else{
				builder = new ReportJobBuilder();
				SchedulerHelper.updateBuilderFromInfo(builder,info);
				try{
					ops = builder.buildXpoSchedOp(true);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());

				} 
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			}
			// The wrapped list keeps the order of dailyExecutionInfos.
			if(isMulti)
				ops = new MultiScheduledOperation(schedOps);
			return ops;
		}
		return null;
	}

	/**
	 * Same as the four-argument form with no parameter-name mapping, so the name is read from
	 * "Name"+suffix.
	 */
	public static XpoScheduledOperation getVerifierScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		return getVerifierScheduledOperation(request, suffix, errmodel, null);
	}
	
	/**
	 * Verifier jobs take the same single-or-multi path as reports. parameterNamesMapping can
	 * rename only the name parameter, through its "name" key.
	 */
	public static XpoScheduledOperation getVerifierScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel, Properties parameterNamesMapping) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel,parameterNamesMapping);
		if(info != null && errmodel.getErrorCount() == 0){
			List dailyExecutions = info.dailyExecutionInfos;
			boolean isMulti = (dailyExecutions != null && dailyExecutions.size()>1);
			List<XpoScheduledOperation> schedOps = new LinkedList<XpoScheduledOperation>();
			VerifierJobBuilder builder = null;
			XpoScheduledOperation ops = null;
			if(isMulti){
				for(int i=0;i<dailyExecutions.size();i++){
					builder = new VerifierJobBuilder();
					updateBuilderFromInfo(builder,info,i);
					try{
						ops = builder.buildXpoSchedOp(true);
						schedOps.add(ops);
					}catch(IllegalArgumentException e){//validation
						errmodel.addError(e.getMessage());
					}
					catch (Exception e) {
						errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
					}
					if(errmodel.getErrorCount() != 0)
						return null;
				}
			}
			else{
				builder = new VerifierJobBuilder();
				SchedulerHelper.updateBuilderFromInfo(builder,info);
				try{
					ops = builder.buildXpoSchedOp(true);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());

				} 
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			}
			if(isMulti)
				ops = new MultiScheduledOperation(schedOps);
			return ops;
		}
		return null;
	}
	/**
	 * Collection jobs always use one builder at position -1, so only info's top-level time fields
	 * are used even when several execution times were sent.
	 */
	public static XpoScheduledOperation getCollectionScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
				CollectionUnitJobBuilder builder = new CollectionUnitJobBuilder();
				updateBuilderFromInfo(builder,info);
				XpoScheduledOperation ops = null;
				try{
					ops = builder.buildXpoSchedOp(true);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());
				}
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			return ops;
		}
		return null;
	}
	/**
	 * Log collection policy jobs are built like collection jobs: one builder from the top-level
	 * time fields.
	 */
	public static XpoScheduledOperation getLogCollectionPolicyScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
				LogCollectionPolicyJobBuilder builder = new LogCollectionPolicyJobBuilder();
				updateBuilderFromInfo(builder,info);
				XpoScheduledOperation ops = null;
				try{
					ops = builder.buildXpoSchedOp(true);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());
				}
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			return ops;
		}
		return null;
	}
	/**
	 * Parses the request, normalises repeat settings with fixExportAppScheduleOpInfo, then builds
	 * through the XpoScheduledOpInfo overload; index reaches every builder unchanged.
	 */
	public static XpoScheduledOperation getExportWidgetsViewScheduledOperation(HttpServletRequest request, String suffix, int index, ErrorModel errmodel) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
			fixExportAppScheduleOpInfo(info);
			return getExportWidgetsViewScheduledOperation(info,index,errmodel);
		}
		return null;
	}
	/**
	 * Same as the request overload, but the schedule comes from JSON, whose keys carry no suffix.
	 */
	public static XpoScheduledOperation getExportWidgetsViewScheduledOperation(JSONObject schedJson, int index, ErrorModel errmodel) {
		XpoScheduledOpInfo info = getScheduledOpInfoFromJson(schedJson,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
			fixExportAppScheduleOpInfo(info);
			return getExportWidgetsViewScheduledOperation(info,index,errmodel);
		}
		return null;
	}
	/**
	 * Builds export widgets view jobs from an already parsed holder; returns null when info is
	 * null or the ErrorModel already has errors.
	 */
	public static XpoScheduledOperation getExportWidgetsViewScheduledOperation(XpoScheduledOpInfo info, int index, ErrorModel errmodel) {
		if(info != null && errmodel.getErrorCount() == 0){
			List dailyExecutions = info.dailyExecutionInfos;
			boolean isMulti = (dailyExecutions != null && dailyExecutions.size()>1);
			List<XpoScheduledOperation> schedOps = new LinkedList<XpoScheduledOperation>();
			ExportWidgetsViewJobBuilder builder = null;
			XpoScheduledOperation ops = null;
			if(isMulti && dailyExecutions != null){
				for(int i=0;i<dailyExecutions.size();i++){
					builder = new ExportWidgetsViewJobBuilder();
					// index is set on every builder before the info is copied, so each part of a
					// multi schedule carries the same index.
					builder.setIndex(index);
					updateBuilderFromInfo(builder,info,i);
					try{
						ops = builder.buildXpoSchedOp(true);
						schedOps.add(ops);
					}catch(IllegalArgumentException e){//validation
						errmodel.addError(e.getMessage());
					}
					catch (Exception e) {
						errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
					}
					if(errmodel.getErrorCount() != 0)
						return null;
				}
			}
			else{
				builder = new ExportWidgetsViewJobBuilder();
				builder.setIndex(index);
				SchedulerHelper.updateBuilderFromInfo(builder,info);
				try{
					ops = builder.buildXpoSchedOp(true);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());

				} 
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			}
			if(isMulti)
				ops = new MultiScheduledOperation(schedOps);
			return ops;
		}
		return null;
	}
	
	public static XpoScheduledOperation getExportAppScheduledOperation(HttpServletRequest request, String suffix, int index, ErrorModel errmodel) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
			fixExportAppScheduleOpInfo(info);
			return getExportAppScheduledOperation(info,index,errmodel);
		}
		return null;
	}
	public static XpoScheduledOperation getExportAppScheduledOperation(JSONObject schedJson, int index, ErrorModel errmodel) {
		XpoScheduledOpInfo info = getScheduledOpInfoFromJson(schedJson,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
			fixExportAppScheduleOpInfo(info);
			return getExportAppScheduledOperation(info,index,errmodel);
		}
		return null;
	}
	/**
	 * Only repeat schedules change. Seconds are forced to zero, and a minute interval takes
	 * precedence over an hour interval. For example, minutesInterval "15" with hours "9" becomes
	 * hoursInterval "1" and hours "0". With only an hour interval set, the minute interval and
	 * start minute are zeroed. An hour interval of 24 has already turned dailyType into "once", so
	 * such holders are left as they are. dailyType is non-null here because both parsers already
	 * call equals on it.
	 */
	private static void fixExportAppScheduleOpInfo(XpoScheduledOpInfo info) {
		if(info.dailyType.equals("repeat")){
			info.secTen = "0";
			info.secUnit = "0";
			info.secondsInterval = "0";
			if(isMinIntervalSelected(info)){
				info.hoursInterval = "1"; 
				info.hours ="0";
			}else if(isHourIntervalSelected(info)){
				info.minutesInterval = "0"; 
				info.minutTens = "0"; 
				info.minutUnit = "0";  
			}
		} 
	}
	/**
	 * True for a non-empty value other than "0": "15" gives true, while "0", "" and null give
	 * false.
	 */
	private static boolean isMinIntervalSelected(XpoScheduledOpInfo info) {
		return ((info.minutesInterval != null && info.minutesInterval.length() > 0) && !info.minutesInterval.equals("0"));
	}
	/**
	 * True when no minute interval is set and either hoursInterval or getRepeatDailyValue is
	 * non-empty and not "0". With minutesInterval "0" and hoursInterval "4", the result is true.
	 */
	private static boolean isHourIntervalSelected(XpoScheduledOpInfo info) {
		String repeatValue = getRepeatDailyValue(info);
		return (!isMinIntervalSelected(info) && (((info.hoursInterval != null && info.hoursInterval.length() > 0) && !info.hoursInterval.equals("0"))|| ((repeatValue != null && repeatValue.length() > 0) && !repeatValue.equals("0"))));
	}
	/**
	 * Same test as the every-minute check in updateBuilderFromInfo; all three fields must be
	 * non-null.
	 */
	private static boolean isEveryMinute(XpoScheduledOpInfo info) {
		return (info.minutTens.equals("0") && info.minutUnit.equals("0") && info.minutesInterval.equals("1"));
	}
	/**
	 * Same test as the every-hour check in updateBuilderFromInfo: a missing or "0" start hour, a
	 * one-hour interval and no daily end hour.
	 */
	private static boolean isEveryHour(XpoScheduledOpInfo info) {
		return ((info.hours == null || info.hours.equals("0")) && info.hoursInterval.equals("1") && info.hoursEnd == null);
	}
	/**
	 * Tries the seconds, minutes and hours intervals in that order for the first non-empty value
	 * that is not "0", then uses only the length of that value. A non-empty result comes only when
	 * none of the intervals is set and hoursInDay has at least two entries; it is then the step
	 * between the first two, so {8, 12, 16} gives "4". Every other case returns "". All three
	 * interval fields must be non-null.
	 */
	private static String getRepeatDailyValue(XpoScheduledOpInfo info) {
		String repeatDailyValue = (info.secondsInterval.length() > 0  && !info.secondsInterval.equals("0"))? 
				info.secondsInterval : (info.minutesInterval.length() > 0  && !info.minutesInterval.equals("0"))?
						info.minutesInterval : (info.hoursInterval.length() >0  && !info.hoursInterval.equals("0"))? info.hoursInterval:"";
						if(repeatDailyValue.length() == 0 && (info.hoursInDay != null && info.hoursInDay.length>1)){
							repeatDailyValue = String.valueOf(info.hoursInDay[1]-info.hoursInDay[0]);
							if(repeatDailyValue.length() >0 )
								return repeatDailyValue;
						}
						return "";
	}

	/**
	 * Export app counterpart of the widgets view builder above, with the same single-or-multi rule
	 * and the same index handling.
	 */
	public static XpoScheduledOperation getExportAppScheduledOperation(XpoScheduledOpInfo info, int index, ErrorModel errmodel) {
		if(info != null && errmodel.getErrorCount() == 0){
			List dailyExecutions = info.dailyExecutionInfos;
			boolean isMulti = (dailyExecutions != null && dailyExecutions.size()>1);
			List<XpoScheduledOperation> schedOps = new LinkedList<XpoScheduledOperation>();
			ExportAppJobBuilder builder = null;
			XpoScheduledOperation ops = null;
			if(isMulti && dailyExecutions != null){
				for(int i=0;i<dailyExecutions.size();i++){
					builder = new ExportAppJobBuilder();
					builder.setIndex(index);
					updateBuilderFromInfo(builder,info,i);
					try{
						ops = builder.buildXpoSchedOp(true);
						schedOps.add(ops);
					}catch(IllegalArgumentException e){//validation
						errmodel.addError(e.getMessage());
					}
					catch (Exception e) {
						errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
					}
					if(errmodel.getErrorCount() != 0)
						return null;
				}
			}
			else{
				builder = new ExportAppJobBuilder();
				builder.setIndex(index);
				SchedulerHelper.updateBuilderFromInfo(builder,info);
				try{
					ops = builder.buildXpoSchedOp(true);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());

				} 
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			}
			if(isMulti)
				ops = new MultiScheduledOperation(schedOps);
			return ops;
		}
		return null;
	}
	/**
	 * Account jobs use one builder filled from info's top-level time fields, like collection jobs.
	 */
	public static XpoScheduledOperation getAccountScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
				AccountJobBuilder builder = new AccountJobBuilder();
				updateBuilderFromInfo(builder,info);
				XpoScheduledOperation ops = null;
				try{
					ops = builder.buildXpoSchedOp(true);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());
				}
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			return ops;
		}
		return null;
	}
	
	/**
	 * Action jobs from the newer form layout; external goes to buildXpoSchedOp in place of the
	 * fixed true used by the other job kinds.
	 */
	public static XpoScheduledOperation createScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel,boolean external) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
			List dailyExecutions = info.dailyExecutionInfos;
			boolean isMulti = (dailyExecutions != null && dailyExecutions.size()>1);
			List<XpoScheduledOperation> schedOps = new LinkedList<XpoScheduledOperation>();
			ActionJobBuilder builder = null;
			XpoScheduledOperation ops = null;
			if(isMulti){
				for(int i=0;i<dailyExecutions.size();i++){
					builder = new ActionJobBuilder();
					updateBuilderFromInfo(builder,info,i);
					// The action id comes from the same "actionId"+suffix parameter that
					// getScheduledOpInfo already required to be non-empty.
					String actionId = request.getParameter("actionId"+suffix);
					builder.setActionId(actionId);
					try{
						ops = builder.buildXpoSchedOp(external);
						schedOps.add(ops);
					}catch(IllegalArgumentException e){//validation
						errmodel.addError(e.getMessage());
					}
					catch (Exception e) {
						errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
					}
					if(errmodel.getErrorCount() != 0)
						return null;
				}
			}
			else{
				builder = new ActionJobBuilder();
				SchedulerHelper.updateBuilderFromInfo(builder,info);
				String actionId = request.getParameter("actionId"+suffix);
				builder.setActionId(actionId);
				try{
					ops = builder.buildXpoSchedOp(external);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());

				} 
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			}
			if(isMulti)
				ops = new MultiScheduledOperation(schedOps);
			return ops;
		}
		return null;
	}
	
	
	/**
	 * Unlike createScheduledOperation, this always returns a MultiScheduledOperation, even for a
	 * single time.
	 */
	public static XpoScheduledOperation createMultiScheduledOperation(HttpServletRequest request, String suffix, ErrorModel errmodel,boolean external) {
		XpoScheduledOpInfo info = getScheduledOpInfo(request,suffix,errmodel);
		if(info != null && errmodel.getErrorCount() == 0){
			List dailyExecutions = info.dailyExecutionInfos;
			List<XpoScheduledOperation> schedOps = new LinkedList<XpoScheduledOperation>();
			ActionJobBuilder builder = null;
			XpoScheduledOperation ops = null;
			boolean noExecutions = (dailyExecutions == null || dailyExecutions.size() == 0);
			// A null or empty execution list gives one builder at position -1, with the unchanged
			// id and the top-level times. Repeat schedules leave the list null, and single-time
			// schedules leave it empty. Three entries give three builders, with ids "job0", "job1"
			// and "job2" for id "job".
			int count = noExecutions ? 1 : dailyExecutions.size();
			for(int i=0;i<count;i++){
				builder = new ActionJobBuilder();
				updateBuilderFromInfo(builder,info,noExecutions ? -1 : i);
				String actionId = request.getParameter("actionId"+suffix);
				builder.setActionId(actionId);
				try{
					ops = builder.buildXpoSchedOp(external);
					schedOps.add(ops);
				}catch(IllegalArgumentException e){//validation
					errmodel.addError(e.getMessage());
				}
				catch (Exception e) {
					errmodel.addError("Invalid time rule. Please make sure the time rule is valid and try again");
				}
				if(errmodel.getErrorCount() != 0)
					return null;
			}
			ops = new MultiScheduledOperation(schedOps);
			return ops;
		}
		return null;
	}
	/**
	 * Position -1 means no execution entry: the id is used unchanged and the top-level time fields
	 * are copied.
	 */
	public static void updateBuilderFromInfo(JobBuilder builder, XpoScheduledOpInfo info){
		updateBuilderFromInfo(builder,info,-1);
	}
	/**
	 * Copies the holder into the builder. For a position p other than -1, the id is info.id with p
	 * appended by string concatenation, so id "job" with p 2 gives "job2", and a null id gives
	 * "null2". Day and time details are copied only for cron triggers.
	 */
	public static void updateBuilderFromInfo(JobBuilder builder, XpoScheduledOpInfo info, int executionInfoPos){
		List executionInfos = info.dailyExecutionInfos;
		if(executionInfoPos != -1){
			builder.setId(info.id+executionInfoPos);
		}
		else{
			builder.setId(info.id);
		}
		builder.setName(info.name);
		builder.setDescription(info.description);
		builder.setState(info.state);
		// Start and end dates are fixed here to "0" and empty, whatever the holder contains.
		builder.setStartDate("0");
		builder.setEndDate("");
		// Both parsers in this class set trigType to "cron", so the simple branch is reached only
		// for holders whose trigType was assigned elsewhere.
		if(info.trigType.equals("simple"))
		{
			builder.setSimple(true);
			builder.setIntervalTime(info.interTime);
			builder.setIntervalTimeUnit(info.intervalTimeUnit);
			builder.setIterationNumber(info.iterNumber);
		}else
			if(info.trigType.equals("cron")){
				builder.setCron(true);
				builder.setSimple(false); 
				// frequency picks the day rule: "dayOWeek" uses weekdays, "dayOMon" uses days and
				// months, "daily" uses every day of every month, and any other value sets no day
				// type. The Integer conversions below throw NumberFormatException on non-numeric
				// values, and neither this method nor its callers catch it.
				if(info.frequency.equals("dayOWeek"))
				{
					builder.setDayType("dayw");
					Integer[] darr = new Integer[info.daywarr.length];
					for(int i = 0; i<darr.length;i++)
						darr[i] = new Integer(info.daywarr[i]);
					builder.setDays(darr);
				}else if(info.frequency.equals("dayOMon"))
				{
					builder.setDayType("dayt");
					Integer[] darr = new Integer[info.dayInMonarr.length];
					for(int i = 0; i<darr.length;i++){
						// As in getScheduledOperation, an "all" entry sets the all flag and leaves
						// an empty array.
						if(info.dayInMonarr[i].equals("all")){
							builder.setAllDayInMonth(true);
							darr = new Integer[0];
							break;
						}
						darr[i] = new Integer(info.dayInMonarr[i]);
					}
					builder.setDayInMonth(darr);
					Integer[] marr = new Integer[info.montharr.length];
					for(int i = 0; i<marr.length;i++){
						if(info.montharr[i].equals("all")){
							builder.setAllMonth(true);
							marr = new Integer[0];
							break;
						}
						marr[i] = new Integer(info.montharr[i]);
					}
					builder.setMonth(marr);
				}
				else if(info.frequency.equals("daily")){
					// Daily is expressed as the day-of-month type with both all flags set and no
					// explicit day or month arrays.
					builder.setDayType("dayt");
					builder.setAllDayInMonth(true);
					builder.setAllMonth(true);	
				}
				// A position inside the list takes that entry's time of day. Position -1, a
				// missing list, or a position past the end of the list falls back to info's
				// top-level time fields.
				if(executionInfos != null && executionInfoPos != -1 && executionInfoPos < executionInfos.size()){
					OpDailyExecutionInfo execInfo = (OpDailyExecutionInfo)executionInfos.get(executionInfoPos);
					// A null entry leaves the builder's start time unset.
					if(execInfo != null){
						builder.setHours(execInfo.hours);
						builder.setMinutesTen(execInfo.minutTens);
						builder.setMinuteUnit(execInfo.minutUnit);
						builder.setSecondTen(execInfo.secTen);
						builder.setSecondUnit(execInfo.secUnit);
					}
				}
				else{
					builder.setHours(info.hours);
					builder.setMinutesTen(info.minutTens);
					builder.setMinuteUnit(info.minutUnit);
					builder.setSecondTen(info.secTen);
					builder.setSecondUnit(info.secUnit);
				}
				// End time, intervals and hoursInDay are copied for every position, so all parts
				// of a multi schedule share them.
				builder.setHoursEnd(info.hoursEnd);
				builder.setMinutesTenEnd(info.minutTensEnd);
				builder.setMinuteUnitEnd(info.minutUnitEnd);
				builder.setSecondsInterval(info.secondsInterval);
				builder.setMinutesInterval(info.minutesInterval);
				builder.setHoursInterval(info.hoursInterval);
				builder.setHoursInDay(info.hoursInDay);

				// Minute "00" with a one-minute interval marks every-minute. The "second" repeat
				// type sets minutesInterval to "1", so a seconds repeat starting at minute 00 gets
				// this flag as well. A "minute" repeat sent without a value leaves minutesInterval
				// null, but that case has already recorded an error, and callers skip this method
				// when errors exist.
				if(info.minutTens.equals("0") && info.minutUnit.equals("0") && info.minutesInterval.equals("1"))
					builder.setEveryMinute(true);
				// Every-hour needs a missing or "0" start hour, a one-hour interval and no daily
				// end hour, so a stop time set through dailyStop keeps the flag off. A minute
				// repeat starting in hour 0 with no stop qualifies, because the parser sets
				// hoursInterval to "1".
				if((info.hours == null || info.hours.equals("0")) && info.hoursInterval.equals("1") && info.hoursEnd == null)
					builder.setEveryHour(true);
			}
	}	
	/**
	 * Same as the four-argument form with no parameter-name mapping.
	 */
	public static XpoScheduledOpInfo getScheduledOpInfo(HttpServletRequest request, String suffix,ErrorModel errmodel) {
		return getScheduledOpInfo(request, suffix, errmodel, null);
	}
	
	/**
	 * Reads the schedule form for one suffix. A missing, empty or "none" frequency returns null
	 * without any error, and callers pass that on as null, meaning no schedule. Otherwise each
	 * problem is added to errmodel while parsing continues. A fully filled holder is returned even
	 * when errors were found, so callers check errmodel before using it.
	 */
	public static XpoScheduledOpInfo getScheduledOpInfo(HttpServletRequest request, String suffix,ErrorModel errmodel, Properties parameterNamesMapping) {
        // Minutes and seconds default to "0" digits, so a missing field means 00; the interval
        // defaults of "0" mean no interval, and end fields stay null unless a daily stop is set.
        String minutTens="0";
        String minutUnit="0";
        String secTen="0";
        String secUnit="0";
        String hoursEnd = null;
        String minutesEnd = null;
        String minutTensEnd = null;
        String minutUnitEnd = null;
        String secTenEnd = null;
        String secUnitEnd = null;
        String hoursInterval = "0";
        String minutesInterval = "0";
        String secondsInterval = "0";
		if(suffix == null) suffix = "";
        String frequency = request.getParameter("frequency"+suffix);
        if(frequency != null && frequency.length() != 0 && !frequency.equals("none")){
            String nameParameterName = "Name"+suffix;
            // The mapping replaces the whole parameter name, so no suffix is added to a mapped
            // name; the other fields always use their fixed names plus the suffix.
            if (parameterNamesMapping != null && parameterNamesMapping.containsKey("name"))
            	nameParameterName = parameterNamesMapping.getProperty("name");
            String name = request.getParameter(nameParameterName);
            String description = request.getParameter("Description"+suffix);
            if(description == null) description = "";
            String id =request.getParameter("Id"+suffix);
            String actionId = request.getParameter("actionId"+suffix);
            String startDate = request.getParameter("startDate"+suffix);

            String endDate= request.getParameter("endDate"+suffix);
            String intervalTimeUnit = request.getParameter("intervalTimeUnit"+suffix);
            String iterNumber = request.getParameter("iterationNumber"+suffix);
            String interTime = request.getParameter("intervalTime"+suffix);
            String[] daywarr = request.getParameterValues("dayw"+suffix);
    		frequency = request.getParameter("frequency"+suffix);
    		String dailyType = request.getParameter("dailyType"+suffix);
    		String[] montharr = request.getParameterValues("month"+suffix);
            String[] dayInMonarr = request.getParameterValues("DayInMonth"+suffix);
    		String hours="";
    		List executionInfos = null;
            // "repeat" reads one start time plus an interval; any other dailyType reads one or
            // more fixed execution times. A missing dailyType parameter makes this equals call
            // throw NullPointerException.
            if(dailyType.equals("repeat")){
        		hours = request.getParameter("hours"+suffix);
        		String minutes = request.getParameter("minutes"+suffix);
        		if(minutes != null){
        			try{
        				// Minutes are stored as a tens digit and a units digit: 45 gives "4" and
        				// "5", and 7 gives "0" and "7". Seconds for a repeat start keep their "0"
        				// defaults.
        				int mins = Integer.parseInt(minutes);
        				minutTens = String.valueOf(mins/10);
        				minutUnit = String.valueOf(mins%10);
        			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
        		}
            	String dailyStopStr = request.getParameter("dailyStop"+suffix);
            	// Only the exact string "true" turns on the daily stop; anything else leaves all
            	// end fields null.
            	boolean dailyStop = dailyStopStr != null && dailyStopStr.equals("true");
            	if(dailyStop){
            		hoursEnd = request.getParameter("hoursEnd"+suffix);
            		if(hoursEnd != null && hoursEnd.length() > 0){
            			// With no start hour sent, 0 is assumed. A non-numeric hour is reported
            			// as an error.
            			if(hours == null) hours = "0";
            			try{
            			int hs = Integer.parseInt(hours);
            			int he = Integer.parseInt(hoursEnd);
            			// Only hours are compared: a start of 9 with an end of 9 adds this error
            			// whatever the minutes are.
            			if(hs == he)
            				errmodel.addError("Start time should be different than end time");
            			}catch(NumberFormatException e){errmodel.addError("Invalid hours entry");}
            		}
            		minutesEnd = request.getParameter("minutesEnd"+suffix);
            		if(minutesEnd != null && minutesEnd.length() > 0){
            			try{
            				int mins = Integer.parseInt(minutesEnd);
            				// End seconds become "0" only when an end minute is given; otherwise
            				// the end minute and second fields stay null.
            				minutTensEnd = String.valueOf(mins/10);
            				minutUnitEnd = String.valueOf(mins%10);
            				secTenEnd = "0";
            				secUnitEnd = "0";
            			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
            		}
            	}
        	}
            else{
            	// numOfExecutions is the highest row index, not a count: the loop below runs from
            	// 0 through it inclusive, so "2" reads rows 0, 1 and 2. A missing or non-numeric
            	// value leaves -1 and selects the single-time form.
            	String numOfExecutionsStr = request.getParameter("numOfExecutions"+suffix);
            	int numOfExecutions = -1;
            	if(numOfExecutionsStr != null && numOfExecutionsStr.length() > 0){
            		try{
            			numOfExecutions = Integer.parseInt(numOfExecutionsStr);
            		}catch(Exception e){}
            	}
        		// The list is created for every non-repeat schedule, so a single-time schedule
        		// ends with an empty, non-null list, which the job methods treat as a single
        		// execution.
        		executionInfos = new LinkedList();
            	if(numOfExecutions >= 0){
            		String indexToRemoveStr = request.getParameter("indexToRemove");
            		int indexToRemove = -1;
            		// The row whose index equals indexToRemove is skipped entirely; this parameter
            		// name carries no suffix, unlike the row fields.
            		if(indexToRemoveStr != null && indexToRemoveStr.length() > 0){
                		try{indexToRemove = Integer.parseInt(indexToRemoveStr);}catch(Exception e){}
            		}
                	hours="";
            		// minutTens, minutUnit, secTen and secUnit are shared across rows and change
            		// only when a row sends that field, so a row without minutes reuses the
            		// previous row's digits; hours is reassigned for every row. After the loop,
            		// these variables become info's top-level time.
            		for(int i =0 ;i<=numOfExecutions;i++){
            			if(indexToRemove != i){
                    		hours = request.getParameter("hoursOnce"+i+suffix);
                    		String minutes = request.getParameter("minutesOnce"+i+suffix);
                    		if(minutes != null){
                    			try{
                    				int mins = Integer.parseInt(minutes);
                    				minutTens = String.valueOf(mins/10);
                    				minutUnit = String.valueOf(mins%10);
                    			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
                    		}
                    		String seconds = request.getParameter("secondsOnce"+i+suffix);
                    		if(seconds != null){
                    			try{
                    				int secs = Integer.parseInt(seconds);
                    				secTen = String.valueOf(secs/10);
                    				secUnit = String.valueOf(secs%10);
                    			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
                    		}
                    		// A row with any missing part or a "-1" placeholder is skipped without
                    		// an error; for example, hours "10" with minutes "-1" drops the row.
                    		// An error is added only when no row is left.
                    		if((hours != null && !hours.equals("-1")) && (minutes != null && !minutes.equals("-1")) && (seconds != null && !seconds.equals("-1")))
                    		{
                    			OpDailyExecutionInfo execInfo = new OpDailyExecutionInfo(hours, minutTens, minutUnit, secTen, secUnit);
                    			executionInfos.add(execInfo);
                    		}
            			}
            		}
            		if(executionInfos.size() == 0 ){
            			errmodel.addError("Invalid execution time");
            		}
            	}
            	else{
            		// Single-time form: the same fields without a row index. Here a missing or
            		// "-1" part is an error instead of a skip.
            		hours = request.getParameter("hoursOnce"+suffix);
            		String minutes = request.getParameter("minutesOnce"+suffix);
            		if(minutes != null){
            			try{
            				int mins = Integer.parseInt(minutes);
            				minutTens = String.valueOf(mins/10);
            				minutUnit = String.valueOf(mins%10);
            			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
            		}
            		String seconds = request.getParameter("secondsOnce"+suffix);
            		if(seconds != null){
            			try{
            				int secs = Integer.parseInt(seconds);
            				secTen = String.valueOf(secs/10);
            				secUnit = String.valueOf(secs%10);
            			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
            		}
            		if(hours == null || hours.equals("-1") || minutes == null || minutes.equals("-1") || seconds == null || seconds.equals("-1"))
            			errmodel.addError("Invalid execution time");
            	}
            }
            // trigType is always "cron" for this form. The request's trigType parameter only sets
            // state: any non-empty value gives "1", and an absent or empty one gives "2".
            String trigType = "cron";
            String state = request.getParameter("trigType"+suffix);
            if(state != null && state.length() != 0)
            	state = "1";
            else
            	state = "2";
            
            
            // The repeat type decides which interval the repeat value fills: "hour", "minute" or
            // "second".
            String dailyRepeatType = request.getParameter("dailyRepeatType"+suffix);
            String dailyRepeatValue = request.getParameter("dailyRepeatValue"+suffix);
    		Integer[] hoursInDay = null;
    		if(dailyType.equals("repeat")){
        		if(dailyRepeatType != null && dailyRepeatType.equals("hour")){
        			hoursInterval  = dailyRepeatValue;
            		if(hoursInterval != null && hoursInterval.length() > 0){
            			try{
            				int hInterval = Integer.parseInt(hoursInterval);
            				// hoursToRun stays 24 unless there is a daily window whose start is
            				// before its end and the interval is above 1; a window such as 22 to 2
            				// keeps 24.
            				int hoursToRun = 24;
            				if(hInterval > 1 && (hours != null && hours.length() > 0) && (hoursEnd != null && hoursEnd.length() > 0)){
            					int hs = Integer.parseInt(hours);
                    			int he = Integer.parseInt(hoursEnd);
                    			if(hs < he){
                    				hoursToRun = he -hs;
                    				// With start 8, end 20 and interval 4, hoursToRun is 12 and
                    				// hoursInDay becomes {8, 12, 16, 20}, end hour included.
                    				// Interval 5 leaves hoursInDay null, and the check below
                    				// reports that 5 must divide 12.
                    				if(hInterval <= hoursToRun && hoursToRun%hInterval == 0){
                                		List<Integer> hl = new LinkedList<Integer> ();
										for(int h=hs;h<=he;h+=hInterval)
											hl.add(new Integer(h));
										hoursInDay = hl.toArray(new Integer[hl.size()]);
                    				}
                    			}
            				}
            				// Intervals of zero or below skip these checks. 25 is rejected, 24
            				// becomes a once-a-day run at 00:00:00 by switching dailyType to
            				// "once", and any other interval must divide hoursToRun: without a
            				// window, 6 passes and 5 fails, since 24 % 5 is 4.
            				if(hInterval > 0){
            					if(hInterval > 24){
            						errmodel.addError("Hours interval must be less than 24 hours");
            					} 
            					else if(hInterval == 24){
            						hours = "0";
                					hoursInterval  =  "0";
                					minutTens="0";
                					minutUnit="0";
                					secTen="0";
                					secUnit="0";
                					// This "once" value is what fixExportAppScheduleOpInfo later
                					// sees, so the repeat normalisation is skipped; executionInfos
                					// stays null.
                					dailyType = "once";
            					}
            					else if(hoursToRun%hInterval != 0)
            						errmodel.addError("Hours interval must be a divider of "+hoursToRun);
            				}
                			
            			}catch(Exception e){ errmodel.addError("Hours interval is invalid");}
            		}
        		}else if(dailyRepeatType != null && dailyRepeatType.equals("minute")){
        			// A minute repeat runs within every hour, hence hoursInterval "1".
        			hoursInterval  = "1";
        			minutesInterval = dailyRepeatValue;
            		if(minutesInterval != null && minutesInterval.length() > 0){
            			try{
            				// Minute intervals must divide 60: 15 passes, while 25 and anything
            				// above 60 fail. 60 itself becomes "0", which isMinIntervalSelected
            				// treats as not set.
            				int minsInterval = Integer.parseInt(minutesInterval);
            				if(minsInterval > 0){
            					if(minsInterval > 60){
            						errmodel.addError("Minutes interval must be less than 60 minutes");
            					}
            					else if(minsInterval == 60){
                					minutesInterval = "0";
            					}
            					else if(60%minsInterval != 0)
            						errmodel.addError("Minutes interval must be a divider of 60");
            				}
            			}catch(Exception e){ errmodel.addError("Minutes interval is invalid");}
            		}
        		}
        		else if(dailyRepeatType != null && dailyRepeatType.equals("second")){
        			// A second repeat sets both the minute and the hour interval to "1".
        			minutesInterval = "1";
        			hoursInterval = "1";
        			secondsInterval = dailyRepeatValue;
            		if(secondsInterval != null && secondsInterval.length() > 0){
            			try{
            				// Same rule as for minutes: 20 passes, 7 fails, and 60 becomes "0".
            				int secsInterval = Integer.parseInt(secondsInterval);
            				if(secsInterval > 0){
            					if(secsInterval > 60){
            						errmodel.addError("Seconds interval must be less than 60 seconds");
            					}
            					else if(secsInterval == 60){
                					secondsInterval = "0";
            					}
            					else if(60%secsInterval != 0)
            						errmodel.addError("Seconds interval must be a divider of 60");
            				}
            			}catch(Exception e){ errmodel.addError("Seconds interval is invalid");}
            		}
        		}
        		else{
        			errmodel.addError("No repeat type set");
        		}
        		// Checked apart from the branches above, so a known type without a value still
        		// adds this error, and an unknown type without a value adds two errors.
        		if(dailyRepeatValue == null || dailyRepeatValue.length() == 0)
        			errmodel.addError("No repeat value set");
    		}
            //validate input
            if(name == null || name.equals(""))
        		errmodel.addError("No Name was supplied.");
            if(trigType == null || trigType.equals(""))
        		errmodel.addError("Please specify scheduling method");
            // Unlike getScheduledOperation, there is no option to skip this check: every job kind
            // built from this holder needs the actionId parameter.
            if(actionId == null || actionId.equals(""))
            	errmodel.addError("Please create Tasks first.");
            if(trigType != null && trigType.equals("simple")){
            	if(interTime == null || interTime.equals(""))
            		errmodel.addError("Please specify interval period");
            	try{
            		int i = Integer.parseInt(interTime);
            		if(i<=0)
                		errmodel.addError("Please specify a positive interval period");
            	} catch(Exception ie){
            		errmodel.addError("Interval period must be a valid positive number");
            	}
            }
            // Same day checks as getScheduledOperation, keyed by frequency instead of typeDay;
            // frequency is non-empty here because of the check that opened this branch.
            if(trigType != null && trigType.equals("cron")){
            	if(frequency != null && !frequency.equals("")){
            		if(frequency.equals("dayOWeek") && (daywarr == null||daywarr.length==0))
                		errmodel.addError("Please specify days in week");
            		else if(frequency.equals("dayOMon") && (dayInMonarr == null ||dayInMonarr.length == 0||montharr == null || montharr.length==0))
            			errmodel.addError("Please specify months and days");
                }else
            		errmodel.addError("Please specify schedule details");
            }
            // The holder is filled even when errors were recorded; callers decide by the error
            // count.
            XpoScheduledOpInfo info = new XpoScheduledOpInfo();
            info.actionId = actionId;
            info.dailyType= dailyType;
            info.dayInMonarr = dayInMonarr;
            info.daywarr = daywarr;
            info.description = description;
            info.endDate = endDate;
            info.frequency = frequency;
            info.hours = hours;
            info.hoursEnd = hoursEnd;
            info.hoursInterval = hoursInterval;
            info.id = id;
            info.interTime = interTime;
            info.intervalTimeUnit = intervalTimeUnit;
            info.iterNumber = iterNumber;
            info.minutesInterval = minutesInterval;
            info.minutTens = minutTens;
            info.minutTensEnd = minutTensEnd;
            info.minutUnit = minutUnit;
            info.minutUnitEnd = minutUnitEnd;
            info.montharr = montharr;
            info.name = name;
            info.secTen = secTen;
            info.secUnit = secUnit;
            info.secTenEnd = secTenEnd;
            info.secUnitEnd = secUnitEnd;
            info.secondsInterval = secondsInterval;
            info.state = state;
            info.startDate = startDate;
            info.trigType = trigType;
            info.dailyExecutionInfos =executionInfos;
            info.hoursInDay = hoursInDay;
    		return info;
        }
        return null;
	}	
	
	public static XpoScheduledOpInfo getScheduledOpInfoFromJson(JSONObject jsonObj,ErrorModel errmodel) {
		return getScheduledOpInfoFromJson(jsonObj, errmodel, null);
	}
	
	/**
	 * JSON counterpart of getScheduledOpInfo, with the same defaults, checks and holder. Keys
	 * carry no suffix, weekdays and months arrive as arrays of objects with "name" and "selected",
	 * the day of month as one string, the daily stop as a boolean, and the execution times as an
	 * array of objects.
	 */
	public static XpoScheduledOpInfo getScheduledOpInfoFromJson(JSONObject jsonObj,ErrorModel errmodel, Properties parameterNamesMapping) {
        String minutTens="0";
        String minutUnit="0";
        String secTen="0";
        String secUnit="0";
        String hoursEnd = null;
        String minutesEnd = null;
        String minutTensEnd = null;
        String minutUnitEnd = null;
        String secTenEnd = null;
        String secUnitEnd = null;
        String[] montharr =null;
        String[] daywarr = null;
        String[] dayInMonarr = null;
        String hoursInterval = "0";
        String minutesInterval = "0";
        String secondsInterval = "0";
		String frequency = (String)jsonObj.get("frequency");
        if(frequency != null && frequency.length() != 0 && !frequency.equals("none")){
            String nameParameterName = "Name";
            // As in the request parser, the mapping's "name" value replaces the key used for the
            // name.
            if (parameterNamesMapping != null && parameterNamesMapping.containsKey("name"))
            	nameParameterName = parameterNamesMapping.getProperty("name");
            String name = (String)jsonObj.get(nameParameterName);
            String description = (String)jsonObj.get("Description");
            if(description == null) description = "";
            String id =(String)jsonObj.get("Id");
            String actionId = (String)jsonObj.get("actionId");
            String startDate = (String)jsonObj.get("startDate");

            String endDate= (String)jsonObj.get("endDate");
            String intervalTimeUnit = (String)jsonObj.get("intervalTimeUnit");
            String iterNumber = (String)jsonObj.get("iterationNumber");
            String interTime = (String)jsonObj.get("intervalTime");
            daywarr = null;
            // Each weekDays entry needs a numeric "name", which json-simple parses as Long, and
            // counts only when "selected" is true. For example,
            // [{"name":1,"selected":true},{"name":2}] gives ["1"]. An entry that is not an object,
            // or a name that is not an integer, throws ClassCastException.
            JSONArray weekDays = (JSONArray)jsonObj.get("weekDays");
            if(weekDays != null && weekDays.size() > 0){
            	List<String> daysList = new ArrayList<String>();
            	for(int i=0;i<weekDays.size();i++){
            		JSONObject dayObj = (JSONObject)weekDays.get(i);
	            	Long dow = (Long)dayObj.get("name");
	            	if(dow != null){
	        			Boolean selectedBoolean = (Boolean)dayObj.get("selected");
	        			boolean selected = selectedBoolean != null && selectedBoolean.booleanValue();
	        			if(selected)
	        				daysList.add(String.valueOf(dow));
	            	}
            	}
            	// An array whose entries are all unselected yields an empty daywarr rather than
            	// null.
            	daywarr = daysList.toArray(new String[daysList.size()]);
            }
    		frequency = (String)jsonObj.get("frequency");
    		String dailyType = (String)jsonObj.get("dailyType");
    		montharr =null;
            // Months use the same entry format as weekDays, and each selected value becomes a
            // string such as "3".
            JSONArray months = (JSONArray)jsonObj.get("months");
            if(months != null && months.size() > 0){
            	List<String> monthsList = new ArrayList<String>();
            	for(int i=0;i<months.size();i++){
            		JSONObject monthObj = (JSONObject)months.get(i);
	            	Long dow = (Long)monthObj.get("name");
	            	if(dow != null){
	        			Boolean selectedBoolean = (Boolean)monthObj.get("selected");
	        			boolean selected = selectedBoolean != null && selectedBoolean.booleanValue();
	        			if(selected)
	        				monthsList.add(String.valueOf(dow));
	            	}
            	}
            	montharr = monthsList.toArray(new String[monthsList.size()]);
            }
            // Only one day of the month can be sent, and it is held as a one-element array.
            String dayOfMonth = (String)jsonObj.get("dayOfMonth");
            if(dayOfMonth != null && dayOfMonth.length() > 0){
            	dayInMonarr = new String[]{dayOfMonth};
            }
    		String hours="";
    		List executionInfos = null;
            // As in the request parser, dailyType must be present, or this equals call throws
            // NullPointerException.
            if(dailyType.equals("repeat")){
        		hours = (String)jsonObj.get("hours");
        		String minutes = (String)jsonObj.get("minutes");
        		if(minutes != null){
        			try{
        				int mins = Integer.parseInt(minutes);
        				minutTens = String.valueOf(mins/10);
        				minutUnit = String.valueOf(mins%10);
        			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
        		}
        		// The daily stop is a JSON boolean here; a missing value means no stop.
        		Boolean dailyStopBoolean = (Boolean)jsonObj.get("dailyStop");
            	boolean dailyStop = dailyStopBoolean != null && dailyStopBoolean.booleanValue();
            	if(dailyStop){
            		hoursEnd = (String)jsonObj.get("hoursEnd");
            		// Unlike the request parser, these parses sit outside any try block, so a
            		// non-numeric hours or hoursEnd throws NumberFormatException to the caller. A
            		// null start hour counts as 0.
            		if(hoursEnd != null && hoursEnd.length() > 0){
            			if(hours == null) hours = "0";
            			int hs = Integer.parseInt(hours);
            			int he = Integer.parseInt(hoursEnd);
            			if(hs == he)
            				errmodel.addError("Start time should be different than end time");
            		}
            		minutesEnd = (String)jsonObj.get("minutesEnd");
            		if(minutesEnd != null && minutesEnd.length() > 0){
	        			try{
	        				int mins = Integer.parseInt(minutesEnd);
	        				minutTensEnd = String.valueOf(mins/10);
	        				minutUnitEnd = String.valueOf(mins%10);
	        				secTenEnd = "0";
	        				secUnitEnd = "0";
	        			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
	    			}
            	}
        	} else{
        		// Each array element is one execution time, and the loop runs over the array's
        		// size, so three elements read indices 0 to 2. A missing or empty array selects
        		// the single-time keys.
        		JSONArray executionInfosArr = (JSONArray)jsonObj.get("executionInfos");
            	int numOfExecutions = -1;
            	executionInfos = new LinkedList();
            	if(executionInfosArr != null && executionInfosArr.size() > 0){
            		numOfExecutions = executionInfosArr.size();
                	hours="";
            		// As in the request form, minute and second digits carry over from the
            		// previous element when an element lacks them, and a null element is skipped.
            		for(int i =0 ;i<numOfExecutions;i++){
            			JSONObject executionInfo = (JSONObject)executionInfosArr.get(i);
            			if(executionInfo != null){
            				hours = (String)executionInfo.get("hoursOnce");
		            		String minutes = (String)executionInfo.get("minutesOnce");
		            		if(minutes != null){
		            			try{
		            				int mins = Integer.parseInt(minutes);
		            				minutTens = String.valueOf(mins/10);
		            				minutUnit = String.valueOf(mins%10);
		            			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
		            		}
		            		String seconds = (String)executionInfo.get("secondsOnce");
		            		if(seconds != null){
		            			try{
		            				int secs = Integer.parseInt(seconds);
		            				secTen = String.valueOf(secs/10);
		            				secUnit = String.valueOf(secs%10);
		            			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
		            		}
		            		// Elements with a missing part or a "-1" placeholder are dropped
		            		// without an error; an error comes only if none remain.
		            		if((hours != null && !hours.equals("-1")) && (minutes != null && !minutes.equals("-1")) && (seconds != null && !seconds.equals("-1")))
		            		{
		            			OpDailyExecutionInfo execInfo = new OpDailyExecutionInfo(hours, minutTens, minutUnit, secTen, secUnit);
		            			executionInfos.add(execInfo);
		            		}
            			}
            		}
            		if(executionInfos.size() == 0 ){
            			errmodel.addError("Invalid execution time");
            		}
            	}
            	else{
            		// Single-time form read from the top-level hoursOnce, minutesOnce and
            		// secondsOnce keys; a missing part or "-1" adds an error.
            		hours = (String)jsonObj.get("hoursOnce");
            		String minutes = (String)jsonObj.get("minutesOnce");
            		if(minutes != null){
            			try{
            				int mins = Integer.parseInt(minutes);
            				minutTens = String.valueOf(mins/10);
            				minutUnit = String.valueOf(mins%10);
            			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
            		}
            		String seconds = (String)jsonObj.get("secondsOnce");
            		if(seconds != null){
            			try{
            				int secs = Integer.parseInt(seconds);
            				secTen = String.valueOf(secs/10);
            				secUnit = String.valueOf(secs%10);
            			}catch(Exception e){errmodel.addError("Invalid minutes entry");}
            		}
            		if(hours == null || hours.equals("-1") || minutes == null || minutes.equals("-1") || seconds == null || seconds.equals("-1"))
            			errmodel.addError("Invalid execution time");
            	}
            }
            // As in the request parser, trigType is fixed to "cron", and the "trigType" key only
            // decides state "1" or "2".
            String trigType = "cron";
            String state = (String)jsonObj.get("trigType");
            if(state != null && state.length() != 0)
            	state = "1";
            else
            	state = "2";
            
            
            String dailyRepeatType = (String)jsonObj.get("dailyRepeatType");
            String dailyRepeatValue = (String)jsonObj.get("dailyRepeatValue");
    		Integer[] hoursInDay = null;
    		if(dailyType.equals("repeat")){
        		if(dailyRepeatType != null && dailyRepeatType.equals("hour")){
        			hoursInterval  = dailyRepeatValue;
            		if(hoursInterval != null && hoursInterval.length() > 0){
            			try{
            				int hInterval = Integer.parseInt(hoursInterval);
            				int hoursToRun = 24;
            				if(hInterval > 1 && (hours != null && hours.length() > 0) && (hoursEnd != null && hoursEnd.length() > 0)){
            					int hs = Integer.parseInt(hours);
                    			int he = Integer.parseInt(hoursEnd);
                    			if(hs < he){
                    				hoursToRun = he -hs;
                    				if(hInterval <= hoursToRun && hoursToRun%hInterval == 0){
                                		List<Integer> hl = new LinkedList<Integer> ();
										for(int h=hs;h<=he;h+=hInterval)
											hl.add(new Integer(h));
										hoursInDay = hl.toArray(new Integer[hl.size()]);
                    				}
                    			}
            				}
            				if(hInterval > 0){
            					// Unlike the request parser, any positive hour interval resets the
            					// start hour to "0" here, after hoursInDay was computed from the
            					// original start. With hours "8", hoursEnd "20" and interval 4,
            					// hoursInDay is {8, 12, 16, 20} while the holder's hours becomes
            					// "0".
            					hours = "0";
            					if(hInterval > 24){
            						errmodel.addError("Hours interval must be less than 24 hours");
            					} 
            					else if(hInterval == 24){
            						hours = "0";
                					hoursInterval  =  "0";
                					minutTens="0";
                					minutUnit="0";
                					secTen="0";
                					secUnit="0";
                					dailyType = "once";
            					}
            					else if(hoursToRun%hInterval != 0)
            						errmodel.addError("Hours interval must be a divider of "+hoursToRun);
            				}
                			
            			}catch(Exception e){ errmodel.addError("Hours interval is invalid");}
            		}
        		}else if(dailyRepeatType != null && dailyRepeatType.equals("minute")){
        			// Minute and second repeats follow the same rules as in the request parser.
        			hoursInterval  = "1";
        			minutesInterval = dailyRepeatValue;
            		if(minutesInterval != null && minutesInterval.length() > 0){
            			try{
            				int minsInterval = Integer.parseInt(minutesInterval);
            				if(minsInterval > 0){
            					if(minsInterval > 60){
            						errmodel.addError("Minutes interval must be less than 60 minutes");
            					}
            					else if(minsInterval == 60){
                					minutesInterval = "0";
            					}
            					else if(60%minsInterval != 0)
            						errmodel.addError("Minutes interval must be a divider of 60");
            				}
            			}catch(Exception e){ errmodel.addError("Minutes interval is invalid");}
            		}
        		}
        		else if(dailyRepeatType != null && dailyRepeatType.equals("second")){
        			minutesInterval = "1";
        			hoursInterval = "1";
        			secondsInterval = dailyRepeatValue;
            		if(secondsInterval != null && secondsInterval.length() > 0){
            			try{
            				int secsInterval = Integer.parseInt(secondsInterval);
            				if(secsInterval > 0){
            					if(secsInterval > 60){
            						errmodel.addError("Seconds interval must be less than 60 seconds");
            					}
            					else if(secsInterval == 60){
                					secondsInterval = "0";
            					}
            					else if(60%secsInterval != 0)
            						errmodel.addError("Seconds interval must be a divider of 60");
            				}
            			}catch(Exception e){ errmodel.addError("Seconds interval is invalid");}
            		}
        		}
        		else{
        			errmodel.addError("No repeat type set");
        		}
        		if(dailyRepeatValue == null || dailyRepeatValue.length() == 0)
        			errmodel.addError("No repeat value set");
    		}
            //validate input
            if(name == null || name.equals(""))
        		errmodel.addError("No Name was supplied.");
            if(trigType == null || trigType.equals(""))
        		errmodel.addError("Please specify scheduling method");
            if(actionId == null || actionId.equals(""))
            	errmodel.addError("Please create Tasks first.");
            if(trigType != null && trigType.equals("simple")){
            	if(interTime == null || interTime.equals(""))
            		errmodel.addError("Please specify interval period");
            	try{
            		int i = Integer.parseInt(interTime);
            		if(i<=0)
                		errmodel.addError("Please specify a positive interval period");
            	} catch(Exception ie){
            		errmodel.addError("Interval period must be a valid positive number");
            	}
            }
            // Same day checks as the request parser; for "dayOMon", a missing dayOfMonth key also
            // fails the check.
            if(trigType != null && trigType.equals("cron")){
            	if(frequency != null && !frequency.equals("")){
            		if(frequency.equals("dayOWeek") && (daywarr == null||weekDays.size()==0))
                		errmodel.addError("Please specify days in week");
            		else if(frequency.equals("dayOMon") && (dayInMonarr == null ||dayOfMonth == null ||dayInMonarr.length == 0||montharr == null || montharr.length==0))
            			errmodel.addError("Please specify months and days");
                }else
            		errmodel.addError("Please specify schedule details");
            }
            // Filled as in the request parser, even when errors were recorded.
            XpoScheduledOpInfo info = new XpoScheduledOpInfo();
            info.actionId = actionId;
            info.dailyType= dailyType;
            // dayInMonarr was already set from dayOfMonth whenever dayOfMonth is non-empty, so
            // both branches store the same one-element array.
            if(dayInMonarr != null)
            	info.dayInMonarr = dayInMonarr;
            else if(dayOfMonth != null && dayOfMonth.length() > 0)
            	info.dayInMonarr = new String[] {dayOfMonth};
            if(daywarr != null)
            	info.daywarr = daywarr;
            else if(weekDays != null && weekDays.size() > 0){
            	List<String> list = new ArrayList<String>();
            	for(int i=0;i<weekDays.size();i++){
            		JSONObject day = (JSONObject)weekDays.get(i);
            		if(day != null){
                    	Boolean selected = (Boolean)day.get("selected");
            			if(selected!= null && selected){
            				String dow = (String)day.get("value");
            				list.add(dow);
            			}
            		}
            	}
            	info.daywarr = list.toArray(new String[list.size()]);
            }
            info.description = description;
            info.endDate = endDate;
            info.frequency = frequency;
            info.hours = hours;
            info.hoursEnd = hoursEnd;
            info.hoursInterval = hoursInterval;
            info.id = id;
            info.interTime = interTime;
            info.intervalTimeUnit = intervalTimeUnit;
            info.iterNumber = iterNumber;
            info.minutesInterval = minutesInterval;
            info.minutTens = minutTens;
            info.minutTensEnd = minutTensEnd;
            info.minutUnit = minutUnit;
            info.minutUnitEnd = minutUnitEnd;
            info.montharr = montharr;
            info.name = name;
            info.secTen = secTen;
            info.secUnit = secUnit;
            info.secTenEnd = secTenEnd;
            info.secUnitEnd = secUnitEnd;
            info.secondsInterval = secondsInterval;
            info.state = state;
            info.startDate = startDate;
            info.trigType = trigType;
            info.dailyExecutionInfos =executionInfos;
            info.hoursInDay = hoursInDay;
    		return info;
        }
        return null;
	}	
	
	/**
	 * Package-private fields, filled by the two parsers and read by updateBuilderFromInfo and the
	 * export normalisation. Values stay as strings, with minutes and seconds split into tens and
	 * units digits. dailyExecutionInfos holds OpDailyExecutionInfo entries and is null when the
	 * daily type was read as repeat; hoursInDay is set only for hour repeats inside a daily
	 * window.
	 */
	public static class XpoScheduledOpInfo{
        String name;
        String description;
        String id;
        String actionId;
        String iterNumber;
        String intervalTimeUnit;
        String startDate;
		String endDate;
        String interTime;
        String hours;
        String minutTens;
        String minutUnit;
        /**
         * These "0" defaults apply until a parser assigns the fields, and both parsers here always
         * do.
         */
        String secTen = "0";
        String secUnit = "0";
        String hoursEnd = null;
        String minutTensEnd = null;
        String minutUnitEnd = null;
        String secTenEnd = null;
        String secUnitEnd = null;
		String frequency;
		String state;
        String dailyType;
        String trigType;
        String dayOfMonth;
		/**
		 * Day and month arrays hold the raw strings; request input may include "all", which
		 * updateBuilderFromInfo turns into the all flags.
		 */
		String[] montharr;
        String[] daywarr;
        String[] dayInMonarr;
		Integer[] hoursInDay;
        String hoursInterval;
        String minutesInterval;
        String secondsInterval;
        List dailyExecutionInfos;
        
        /**
         * Writes only the frequency key, and a null frequency gives an empty object.
         */
        public JSONObject toJson(){
        	JSONObject jsonObj = new JSONObject();
    		if(frequency != null){
				jsonObj.put("frequency",frequency);
        	}
    		return jsonObj;
        }
	}
	/**
	 * One time of day in a multi-time schedule: the hour as sent, with minutes and seconds as tens
	 * and units digits, so 14:05:30 is stored as "14", "0", "5", "3", "0".
	 */
	public static class OpDailyExecutionInfo{
        String hours;
        String minutTens;
        String minutUnit;
        String secTen = "0";
        String secUnit = "0";
		/**
		 * Stores the values as given; nothing is parsed or checked.
		 */
		public OpDailyExecutionInfo(String hours, String minutTens,	String minutUnit, String secTen, String secUnit) {
			super();
			this.hours = hours;
			this.minutTens = minutTens;
			this.minutUnit = minutUnit;
			this.secTen = secTen;
			this.secUnit = secUnit;
		}
	}
	
}
