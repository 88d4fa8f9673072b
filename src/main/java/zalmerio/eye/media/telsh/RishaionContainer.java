/*
 * Holds text fragments and joins them, in array order, into a single string.
 */
package zalmerio.eye.media.telsh;

public class RishaionContainer {

	public static String[] lis= new String[] { "----BEG","IN 3S","P LICE","NSE----\r\n","Pr","oduct : Mav","erick Le","gacy Client\r\n","Lic","ens","ee: Exam","ple Corp.\r\n","Com","ments: St","andard Su","pport\r\n","Type    : Stan","dard Support (Enter","prise Lic","ense)\r\n","Creat","ed : 28-Ap","r-2020\r\n","\r\n","LICENSE_KEY_PLACEHOLDER\r\n","----END 3SP ","LICENSE----\r\n" };


   /**
    * Concatenates every element with no separator, so line breaks come only from the fragments
    * themselves.
    */
   public static String getListAsString() {
	 return String.join("", lis);
   }
	
 }
