/*
 * Formats millisecond values for the chips graph view. There are two configurable date patterns
 * for timestamp strings, and a compact "+"-prefixed text for elapsed durations whose layout
 * changes with the size of the duration.
 */
package zalmerio.middleware.bl.graph.view;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;

public class TimeFormatHelper {

    /**
     * The pattern is read once when the class loads, and the default applies when the property is
     * absent.
     */
    private final static String timeFormat = Configuration.getInstance().getPropertiesManager().
            getProperty("viewRepresentation.graph.chips.timeFormat","HH:mm:ss.SSS");


    private final static String datetimeFormat = Configuration.getInstance().getPropertiesManager().
            getProperty("viewRepresentation.graph.chips.datetimeFormat","dd/MM/yyyy HH:mm:ss.SSS");


    /**
     * The text must parse as a long. Null, non-numeric input, or any failure while formatting
     * returns null instead of throwing.
     */
    public static String formatTime(String timeStr){
        try{

            long timestamp = Long.parseLong(timeStr);
            return DateUtil.formatDate(timestamp,timeFormat);

        }catch (Exception ex){
            return null;
        }
    }


    public static String formatDateTime(String timeStr){
        try{
            long timestamp = Long.parseLong(timeStr);
            return DateUtil.formatDate(timestamp,datetimeFormat);

        }catch (Exception ex){
            return null;
        }
    }


    /**
     * The delta is in milliseconds and is matched against increasing thresholds. Each branch
     * builds its own text, and a "+" is always prepended.
     */
    public static String formatDeltaTime(long delta){

        String minTime;

        if(delta < 1000){ //less than a sec
            // For example, 250 gives "+250ms".
            minTime = delta+"ms";
        }else if(delta < DateUtil.MINUTE){ //less than min
            // Whole seconds, then the remaining milliseconds padded to three digits. For example,
            // 1500 gives "+1.500s" when it is below DateUtil.MINUTE.
            minTime = (delta / 1000) +"."+padWithZero(delta % 1000,3)+"s";

        }else if(delta < DateUtil.HOUR){ //less than  hour
            // The hours field is fixed at "00". The remaining seconds are taken after subtracting
            // whole minutes at 60000 ms each.
            long minute = ( delta / DateUtil.MINUTE);
            long seconds = (delta - (minute*1000*60)) / 1000;
            long millis = (delta   % 1000);
            minTime = "00:"+padWithZero(minute)+":"+padWithZero(seconds)+"."+padWithZero(millis,3);
        }else if(delta < DateUtil.DAY){ //less than a day
            // Each smaller unit is derived from what remains after subtracting the larger units,
            // using 3600000 ms per hour and 60000 ms per minute.
            long hours = (delta / DateUtil.HOUR);
            long min = (delta - (hours*1000*60*60)) / (1000 * 60);
            long seconds = (delta - (hours*1000*60*60) - (min*1000*60)) / 1000;
            long millis = (delta   % 1000);
            minTime = padWithZero(hours)+":"+padWithZero(min)+":"+padWithZero(seconds)+"."+padWithZero(millis,3);

        }else { //larger than a day
            // Beyond a day only days and remaining hours are shown, such as "2d05h"; minutes,
            // seconds and milliseconds are dropped.
            long days = ( delta / DateUtil.DAY);
            long hours = (delta - (days * 1000 *60 *60 *24))  / (1000 * 60 * 60);
            minTime = days+"d"+padWithZero(hours)+"h";
        }


        return "+"+minTime;
    }


    private static String padWithZero(long num){
        return padWithZero(num,2);
    }

    /**
     * String.format pads with leading zeros but never truncates. For example, 7 with 3 digits
     * gives "007", and 1234 with 2 digits stays "1234".
     */
    private static String padWithZero(long num,int numOfDigits){
        return String.format("%0" + numOfDigits + "d", num);
    }


    /**
     * Prints the formatted delta for 0, which is "+0ms".
     */
    public static void main(String[] args) {

        System.out.println(TimeFormatHelper.formatDeltaTime(0L));


    }

}
