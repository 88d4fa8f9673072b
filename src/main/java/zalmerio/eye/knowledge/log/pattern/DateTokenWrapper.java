/*
 * Carries a token to be checked by date token constraints, together with the locale used to parse
 * it and an optional numeric value.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.Locale;

public class DateTokenWrapper {

	protected String token;
	/**
	 * Stays Long.MAX_VALUE when the two-argument constructor is used.
	 */
	protected long longValue = Long.MAX_VALUE;
	protected Locale locale;
	
	public DateTokenWrapper(String token, Locale locale){
		this.token = token;
		this.locale = locale;		
	}
	
	public DateTokenWrapper(String token, long longValue, Locale locale){
		this.token = token;
		this.longValue = longValue;		
		this.locale = locale;		
	}	
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public long getLongValue() {
		return longValue;
	}
	
	public void setLongValue(long longValue) {
		this.longValue = longValue;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}		
}
