/*
 * Formats a job's progress for display. With a job status whose total is positive and position
 * non-negative, it appends position and total scaled to one binary unit (B, K, M or G); otherwise
 * it returns the bare message. The numeric getters return fixed values (0, 0 and -1), not figures
 * from the wrapped status.
 */
package zalmerio.eye.data.aggregate;

import java.text.DecimalFormat;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;

public class AggJobStatusHandler implements JobStatusHandler {
    
    protected static final DecimalFormat decFormat = new DecimalFormat("##.##");
    protected static final String[] units = new String[] {"B", "K", "M", "G"};
    protected static final double[] unitsBytes = new double[] {1, 1024, 1024*1024, 1024*1024*1024};
            
    protected String message;
    protected JobStatus jobStatus;
    
    public AggJobStatusHandler(String message, JobStatus jobStatus) {
        this.message = message;
        this.jobStatus = jobStatus;
    }
    
    @Override
    public String getCurrentStatus() {
        if (jobStatus == null) {
            return message;
        }
        long total = jobStatus.getTotalSize();
        long pos = jobStatus.getPosition();
        if (total > 0 && pos >= 0) {
            int i = units.length;
            // Steps down from G while total divided by the unit is below 1; index 0 is never
            // tested, so bytes is the fallback. A total of 5,000,000 fails G (0.0047) and passes M
            // (4.77), so position 2,500,000 prints as (2.38/4.77 M).
            while (--i > 0 && !(total/unitsBytes[i] >= 1)) {}
            return message + " (" + decFormat.format(pos/unitsBytes[i]) + "/" + decFormat.format(total/unitsBytes[i]) + " " + units[i] + ")";
        }
        
        return message;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public long getTotalSize() {
        return 0;
    }

    @Override
    public double getPrecentPosition() {
        return -1;
    }

}
