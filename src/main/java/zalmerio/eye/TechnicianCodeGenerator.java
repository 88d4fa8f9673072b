/*
 * Builds a short text code from the start of the current GMT day, so every run on the same GMT
 * date gives the same code; main prints it.
 */
package zalmerio.eye;

import java.util.Calendar;
import java.util.TimeZone;

public class TechnicianCodeGenerator {
    
    public static void main(String[] args) {
        System.out.println(generateCode());
    }
    
    public static String generateCode() {

        // The time zone is set before the date fields are read, so year, month and day are the GMT
        // date.
        TimeZone tz = TimeZone.getTimeZone("GMT");       
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DAY_OF_MONTH);
        
        // clear zeroes the hour, minute, second and millisecond, so todayMillis is midnight GMT of
        // that date.
        cal.clear();
        cal.set(year, month, date);
        long todayMillis = cal.getTimeInMillis();
        
        // the digits of today's start in milliseconds.
        String digitArr = Long.toString(todayMillis);
        
       
        // interleave the digits taken from the end with encoded digits taken from the start.
        
        int start = 0;
        int stop = digitArr.length() - 1;
        StringBuilder bldr = new StringBuilder();
        int itr = 1;
        
        // Digits are paired from both ends toward the middle. With an odd digit count, the middle
        // digit is used twice, once as the end character and once encoded.
        while (start <= stop) {
            
            bldr.append(digitArr.charAt(stop));
            
            // Trace for "12345": '5' then 1+48+17='B'; '4' then 2+48+49='c'; '3' then 3+48+17='D',
            // giving "5B4c3D". Odd steps map a digit to 'A'-'J', even steps to 'a'-'j'.
            int value = Character.getNumericValue(digitArr.charAt(start)); 
            
            // normalize the number to ascii start
            value += 48;
            
            if (itr%2 == 0) {
                value += 49;
                
            } else {
                value += 17;
            }
            
            bldr.append((char)value);
            
            ++start;
            --stop;
            ++itr;
        }

        
        return bldr.toString();
    }

}
