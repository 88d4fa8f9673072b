/*
 * Section stored under key "region" that carries a charset and a time zone id. It translates the
 * word "default" to and from the builder's form of each.
 */
package zalmerio.middleware.bl.manager.addata.logparams.advanced;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;

public class RegionLogAdvancedSection extends AbstractLogAdvancedSection
{
  private static final long serialVersionUID = 5805970104404696003L;

  public static final String ADVANCED_SETTINGS_KEY = "region";

  protected String timezoneId;

  protected String charset;

  public RegionLogAdvancedSection()
  {
  }

  @Override
  public void updateBuilder(SimpleLogBrowserBuilder builder)
  {
    // The section writes "default" where the builder holds a null charset. For example, "default"
    // is sent as null, "UTF-8" as "UTF-8", and null as null.
    builder.setCharset((charset != null && charset.equals("default")) ?
        null : charset);

    // A null or empty time zone is sent as the literal "default". Unlike the charset, "default"
    // reaches the builder unchanged.
    builder.setTimeZoneId((timezoneId != null && timezoneId.length() != 0) ?
        timezoneId : "default");
  }

  @Override
  public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    // A null builder value becomes "default" for both fields. A charset therefore round-trips as
    // null, then "default", then null again on the next updateBuilder.
    charset = (builder.getCharset() == null) ? "default"
        : builder.getCharset();

    timezoneId = (builder.getTimeZoneId() == null) ? "default"
        : builder.getTimeZoneId();
  }

  public String getTimezoneId()
  {
    return this.timezoneId;
  }

  public void setTimezoneId(String timezoneId)
  {
    this.timezoneId = timezoneId;
  }

  public String getCharset()
  {
    return this.charset;
  }

  public void setCharset(String charset)
  {
    this.charset = charset;
  }

  @Override
  public String getKey()
  {
    return ADVANCED_SETTINGS_KEY;
  }
}
