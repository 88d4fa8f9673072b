/*
 * Converts time-frame filters between the page-facing pojo form and the filter model form, in both
 * directions. A filter holds an optional start and end part, and the two top-level methods copy
 * whichever is present by handing each one to a part converter. The type string of a part decides
 * whether it is absolute or relative. Absolute parts travel as separate date and time strings in
 * the pojo and as one epoch-millisecond timestamp in the model. Relative parts copy amount, type
 * and units unchanged.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders;

import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.eye.data.filters.pojo.AbsoluteTimeFramePart;
import zalmerio.eye.data.filters.pojo.RelativeTimeFramePart;
import zalmerio.eye.data.filters.pojo.TimeFrameFilter;
import zalmerio.eye.data.filters.pojo.TimeFrameFilterPart;
import zalmerio.eye.util.DateUtil;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.AbsoluteTimeFramePartPojo;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.RelativeTimeFramePartPojo;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.TimeFrameFilterPartPojo;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.TimeFrameFilterPojo;

public class TimeFrameFilterUtil {
    /**
     * These values serve as the switch labels in both part converters, so they must stay
     * compile-time constant strings; a part whose type matches neither keeps only its type.
     */
    public static final String ABSOLUTE_TYPE = "absolute";
    public static final String RELATIVE_TYPE = "relative";

    /**
     * SimpleDateFormat is not thread-safe, so convertTimeFramePartToPojo formats with a private
     * copy of these shared static instances on every call.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Returns null for a null filter; a missing start or end is left unset on the result rather
     * than converted.
     */
    public static TimeFrameFilter convertTimeFrameFromPojo(TimeFrameFilterPojo timeFrameFilter) {
        if (timeFrameFilter != null) {
            TimeFrameFilter res = new TimeFrameFilter();
            if (timeFrameFilter.getStart() != null) {
                res.setStart(convertTimeFramePartFromPojo(timeFrameFilter.getStart()));
            }
            if (timeFrameFilter.getEnd() != null) {
                res.setEnd(convertTimeFramePartFromPojo(timeFrameFilter.getEnd()));
            }
            return res;
        }
        return null;
    }

    /**
     * The argument must not be null, since its type is read first. A null type yields null, and so
     * does an absolute part lacking a date or a time, so the caller gets no part at all rather
     * than a half-filled one.
     */
    public static TimeFrameFilterPart convertTimeFramePartFromPojo(TimeFrameFilterPartPojo timeFrameFilterPartPojo) {
        if (timeFrameFilterPartPojo.getType() == null) {
            return null;
        }
        TimeFrameFilterPart timeFrameFilterPart = new TimeFrameFilterPart(timeFrameFilterPartPojo.getType());

        switch (timeFrameFilterPartPojo.getType()) {
            case ABSOLUTE_TYPE -> {
                AbsoluteTimeFramePartPojo partPojoAbsolute = timeFrameFilterPartPojo.getAbsolute();
                if (partPojoAbsolute.getDate() == null || partPojoAbsolute.getTime() == null) {
                    return null;
                }
                String absoluteDate = partPojoAbsolute.getDate();
                String absoluteTime = partPojoAbsolute.getTime();
                // Date and time are joined with a single space before DateUtil turns the combined
                // string into a Date whose milliseconds become the timestamp.
                String dateString =  absoluteDate + " " + absoluteTime;
                Date date = DateUtil.transformStringToDate(dateString);
                long timestamp = date.getTime();

                AbsoluteTimeFramePart absolute = new AbsoluteTimeFramePart();
                absolute.setTimestamp(timestamp);
                timeFrameFilterPart.setAbsolute(absolute);
            }
            // The relative fields are copied as they are, with no check on amount or units.
            case RELATIVE_TYPE -> {
                RelativeTimeFramePartPojo relativePojo = timeFrameFilterPartPojo.getRelative();
                RelativeTimeFramePart relative = new RelativeTimeFramePart();
                relative.setAmount(relativePojo.getAmount());
                relative.setType(relativePojo.getType());
                relative.setUnits(relativePojo.getUnits());
                timeFrameFilterPart.setRelative(relative);
            }
        }
        return timeFrameFilterPart;
    }

    public static TimeFrameFilterPojo convertTimeFrameToPojo(TimeFrameFilter timeFrameFilter) {
        if (timeFrameFilter != null) {
            TimeFrameFilterPojo res = new TimeFrameFilterPojo();
            if(timeFrameFilter.getStart() != null) {
                res.setStart(convertTimeFramePartToPojo(timeFrameFilter.getStart()));
            }
            if(timeFrameFilter.getEnd() != null) {
                res.setEnd(convertTimeFramePartToPojo(timeFrameFilter.getEnd()));
            }
            return res;
        }
        return null;
    }

    /**
     * Mirrors convertTimeFramePartFromPojo: the argument must not be null, a null type yields
     * null, and the type string is copied before the switch fills in the matching sub-part.
     */
    public static TimeFrameFilterPartPojo convertTimeFramePartToPojo(TimeFrameFilterPart timeFrameFilterPart) {
        if(timeFrameFilterPart.getType() == null) {
            return null;
        }
        TimeFrameFilterPartPojo timeFrameFilterPartPojo = new TimeFrameFilterPartPojo();
        timeFrameFilterPartPojo.setType(timeFrameFilterPart.getType());

        switch (timeFrameFilterPart.getType()) {
            case ABSOLUTE_TYPE -> {
                long timestamp = timeFrameFilterPart.getAbsolute().getTimestamp();
                // Date and time are formatted separately from the same timestamp. The HH:mm:ss
                // pattern drops milliseconds, so a timestamp ending in 750 ms comes back as the
                // whole second before it.
                String date = ((SimpleDateFormat) DATE_FORMAT.clone()).format(new Date(timestamp));
                String time = ((SimpleDateFormat) TIME_FORMAT.clone()).format(new Date(timestamp));
                AbsoluteTimeFramePartPojo absolute = new AbsoluteTimeFramePartPojo();
                absolute.setDate(date);
                absolute.setTime(time);
                timeFrameFilterPartPojo.setAbsolute(absolute);
            }
            case RELATIVE_TYPE -> {
                RelativeTimeFramePartPojo relativePojo = new RelativeTimeFramePartPojo();
                RelativeTimeFramePart relative = timeFrameFilterPart.getRelative();
                relativePojo.setAmount(relative.getAmount());
                relativePojo.setUnits(relative.getUnits());
                relativePojo.setType(relative.getType());
                timeFrameFilterPartPojo.setRelative(relativePojo);
            }
        }
        return timeFrameFilterPartPojo;
    }
}
