/*
 * Abstract builder that produces a Template, with a helper that makes time-based template ids.
 */
package zalmerio.eye.template;

public abstract class TemplateBuilder {

	public abstract Template buildTemplate() throws Exception;

	/**
	 * At second 1234, the name "My log" gives "My_log_1234", and a null or blank name gives
	 * "1234".
	 */
	public static String generateId(String tname) {
		String result = String.valueOf((int) (System.currentTimeMillis() / 1000));
		String name = tname;
		if (name != null && name.trim().length() > 0) {
			name = name.replaceAll(" ", "_");
			result = name + "_" + result;
		}
		return result;
	}

}
