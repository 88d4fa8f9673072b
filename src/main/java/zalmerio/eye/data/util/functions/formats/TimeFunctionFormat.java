/*
 * Converts a millisecond count into a requested time unit, or into one chosen from the value
 * itself. It fills the result with the scaled number, its text with a unit suffix, the unit, and a
 * "name (unit)" label. String data is parsed as a number first; text that does not parse is stored
 * as given.
 */
package zalmerio.eye.data.util.functions.formats;

public class TimeFunctionFormat extends ZalmeRioFunctionFormat {

    public static final long MS = 1; 
    public static final long SEC = 1000*MS;
    public static final long MINUTE = 60*SEC;
    public static final long HOUR = 60*MINUTE;
    public static final long DAY = 24*HOUR;
    
    protected long[] units = {MS,SEC,MINUTE,HOUR,DAY};
    protected String[] unitsStr = {"ms","sec","min","hour","day"};
    
	@Override
	protected void format(ZalmeRioFunctionFormatQuery query,
			ZalmeRioFunctionFormatResult result) {
		 format(query, result, query.getData());
		
	}
	
	@Override
	protected void format(ZalmeRioFunctionFormatQuery query,
			ZalmeRioFunctionFormatResult result, double data) {
		 	String unit = query.getUnit();
		 	int index = -1;
		 	String name = getName();
		 	if (name == null || name.length()==0){
		 		name = "Time";
		 	}
		 	// Matching ignores case; a blank or unrecognised unit leaves index at -1, which
		 	// selects the automatic path below.
		 	if (unit!=null && unit.length()>0){
		 		for (int i=0;i<unitsStr.length;i++){
		 			if (unit.equalsIgnoreCase(unitsStr[i])){
		 				index = i;
		 				break;
		 			}
		 		}
		 	}
		 	double d = -1;
		 	if (index == -1){
		 		// no known unit requested: use the largest unit the value reaches
		 		int i = units.length;
		 		// Walks from day down to ms and keeps the first unit the value reaches, e.g. 90000
		 		// skips day and hour and gives 90000/60000 = 1.5 min.
		 		while(--i >= 0){
		 			if ((d = data/units[i]) >= 1){
		 				index = i;
		 				break;
		 			}
		 		}
		 		// Values under 1 ms, including zero and negatives, are shown unscaled in ms.
		 		if (index==-1){
		 			d = data;
		 			index = 0;
		 		}
		 	} else {
		 		d = data/units[index]; 
		 	}
		 	
			result.setResult(new Double(d));
			result.setResultFomat(decFormat.format(d) + " " + unitsStr[index]);
			result.setUnit(unitsStr[index]);
			result.setDisplayUnit(name + " (" + unitsStr[index] + ")");
		
	}
	
	@Override
	protected void format(ZalmeRioFunctionFormatQuery query,
			ZalmeRioFunctionFormatResult result,String data){
		double d = -1;
		try{
			d = Double.parseDouble(data);
			format(query, result, d);
		} catch (Exception e){
			// When parsing fails, including on null data (Double.parseDouble throws), the base
			// string formatting stores the text unchanged.
			super.format(query, result, data);
		}
	}
	

}
