/*
 * Groups the integer codes for information sizes, time units, actions, states, statuses and
 * errors, with helpers that turn codes into display text and back. The unit classes hand out new
 * arrays of codes, and Errors looks descriptions up in a static map that is filled when the class
 * loads.
 */
package com.zalmerio.logcollection.util.constants;

import java.util.HashMap;

public class Constants {

	public static class InformationUnits {
		public static final int NA = 0;
		public static final int BYTE = 1;
		public static final int KBYTE = 2;
		public static final int MBYTE = 3;
		public static final int GBYTE = 4;

		/**
		 * Any code without a label, NA included, yields null, so callers must handle a missing
		 * description.
		 */
		public static String getUnitDescription(int unitType)	{
			if (unitType == BYTE)
				return "Byte";
			if (unitType == KBYTE)
				return "KB";
			if (unitType == MBYTE)
				return "MB";
			if (unitType == GBYTE)
				return "GB";
			return null;
		}

		/**
		 * Matching is exact and case-sensitive, so "kb" gives NA; a null description throws
		 * NullPointerException from equals.
		 */
		public static int getUnit(String description)	{
			if (description.equals("Byte"))
				return BYTE;
			if (description.equals("KB"))
				return KBYTE;
			if (description.equals("MB"))
				return MBYTE;
			if (description.equals("GB"))
				return GBYTE;
			return NA;
		}
		
		/**
		 * Builds a new array on each call and leaves NA out.
		 */
		public static int[] getInformationUnits()	{
			return new int[]{BYTE,KBYTE,MBYTE,GBYTE};
		}
	}
	
	public static class TimeUnits {
		public static final int NA = 0;
		
		public static final int MS = 1;
		public static final int SECONDS = 2;
		public static final int MINUTES = 3;
		public static final int HOURS = 4;
		public static final int DAYS = 5;
		public static final int WEEKS = 6;
		public static final int MONTHS = 7;
		public static final int YEARS = 8;
		
		/**
		 * Holds every code in ascending, gap-free order; getTimeUnits sizes its result from that,
		 * so a new unit must keep the codes consecutive.
		 */
		private static final int[] ALL_UNITS = new int[]{NA,MS,SECONDS,MINUTES,HOURS,DAYS,WEEKS,MONTHS,YEARS};

		public static String getUnitDescription(int unitType)	{
			if (unitType == MS)
				return "Milliseconds";
			if (unitType == SECONDS)
				return "Seconds";
			if (unitType == MINUTES)
				return "Minutes";
			if (unitType == HOURS)
				return "Hours";
			if (unitType == DAYS)
				return "Days";
			if (unitType == WEEKS)
				return "Weeks";
			if (unitType == MONTHS)
				return "Months";
			if (unitType == YEARS)
				return "Years";
			return null;
		}

		public static int[] getTimeUnits()	{
			// Starts at SECONDS, so milliseconds are not offered.
			return getTimeUnits(SECONDS);
		}

		public static int[] getTimeUnits(int minValue)	{
			// Counts the codes from minValue up to YEARS, e.g. SECONDS (2) gives 8-2+1 = 7 slots,
			// filled below with SECONDS through YEARS in order.
			int[] units = new int[YEARS-minValue+1];
			int index = 0;
			for (int i=0; i<ALL_UNITS.length; i++)	{
				if (ALL_UNITS[i]>=minValue)
					units[index++] = ALL_UNITS[i];
			}
			return units;
		}

		public static int[] getAllTimeUnits()	{
			return new int[]{MS,SECONDS,MINUTES,HOURS,DAYS,WEEKS,MONTHS,YEARS};
		}
	}

	public static class Actions {
		public static final int NONE = 0;
		public static final int SAVE = 1;
		public static final int DELETE = 2;
	}
	
	public static class States {
		public static final int NONE = 0;
		public static final int ACTIVE = 1;
		public static final int UNACTIVE = 2;
	}
	
	public static class Statuses {
		public static final int NONE = 0;
		public static final int OK = 1;
		public static final int ERROR = 2;
	}	

	public static class Errors {
		public static final String CONNECTION_ERROR_DESC = "Connection Error";
		public static final String FILE_INTERGRITY_ERROR_DESC = "File Integrity Error";

		public static final int CONNECTION_ERROR = 1;
		public static final int FILE_INTERGRITY_ERROR = 2;

		/**
		 * Keys are the error codes as Strings and values are their descriptions.
		 */
		public static final HashMap errors = new HashMap();
		static	{
			errors.put(String.valueOf(CONNECTION_ERROR), CONNECTION_ERROR_DESC);
			errors.put(String.valueOf(FILE_INTERGRITY_ERROR), FILE_INTERGRITY_ERROR_DESC);
		}
		
		public static String getErrorDescription(int error)	{
			// Converts the int to the same String key form; a code not in the map gives null.
			return (String)errors.get(String.valueOf(error));
		}
	}
}
