/*
 * Detects a UTF-8 or UTF-16 byte order mark at the start of a byte array and reports the JVM
 * default charset named by the file.encoding property.
 */
package zalmerio.eye.util;

import java.nio.charset.Charset;

public class ZalmerioI18nUtil {

	
	
	public static Charset getDefaultSystemCharset(){
		return Charset.forName(System.getProperty("file.encoding"));
	}
	
	/**
	 * The caller must pass at least 3 bytes here and at least 2 to the UTF-16 checks, since they
	 * index the array directly.
	 */
	public static boolean hasUTF8Bom(byte[] bom){	    
	    // EF BB BF = UTF-8 BOM
		return (bom[0] == (byte)0xEF && bom[1] == (byte)0xBB && bom[2] == (byte)0xBF);
	}
	
	public static boolean hasUTF16LEBom(byte[] bom){	    
	    // FF FE = UTF-16, little-endian BOM
		return (bom[0] == (byte)0xFF  && bom[1] == (byte)0xFE);
	}
	
	public static boolean hasUTF16BEBom(byte[] bom){	    
	    // FE FF = UTF-16, big-endian BOM
	    return (bom[0] == (byte)0xFE  && bom[1] == (byte)0xFF);	    
	}
	
	/**
	 * Checks UTF-8 first and only when there are 3 bytes. For example, FE FF 41 gives 2, and an
	 * array shorter than 2 bytes gives 0.
	 */
	public static int getBomBytesCount(byte[] bom) {
		
		if(bom.length >= 3){
			if(hasUTF8Bom(bom)){
				return 3;
			}
		}
		if (bom.length >= 2){
			if(hasUTF16BEBom(bom) || hasUTF16LEBom(bom)){
				return 2;
			}
		}		
		
		return 0;
	}
}
