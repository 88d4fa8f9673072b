/*
 * Reads the SMTP host from a local text file once, at construction. The host is the trimmed text
 * after the marker on the first line that contains it. The port is never read from the file and
 * stays 25.
 */
package zalmerio.ext.teledata;

import java.io.BufferedReader;
import java.io.FileReader;

import zalmerio.config.ZalmeRioConfigurationFeeder;

/**
 * <p>Title: TeledataConfFeeder</p>
 * <p>Description: Initlized the SMTP configuration from a local file</p>
 */
public class TeledataConfFeeder implements ZalmeRioConfigurationFeeder {

  public String FILE_LOCATION="/etc/teledata/smtp";
  public String SMTP_SEVER_NAME="MailServer";
  
  public int port=25;
  public String host="";

  public TeledataConfFeeder() {
    init();
  }

  public String getSmtpHost() {
    return host;
  }

  public int getSmtpPort() {
    return port;
  }

  protected void init() {
    try {
      FileReader file = new FileReader(FILE_LOCATION);
      BufferedReader in = new BufferedReader(file);
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        line=line.trim();
        // The marker may sit anywhere in the trimmed line; for "MailServer   host1 " the text
        // after it is "   host1", which the next steps trim to "host1".
        int index=line.indexOf(SMTP_SEVER_NAME);
        if (index>-1) {
          line=line.substring(index+SMTP_SEVER_NAME.length());
          StringBuffer buf=new StringBuffer(line);
          // Reversing, trimming and reversing back trims both ends, so only the first match sets
          // host and any later matching line is ignored.
          line=buf.reverse().toString().trim();
          buf=new StringBuffer(line);
          line=buf.reverse().toString();
          host=line;
          break;
        }
      }
    }
    catch (Exception e) {
    }
  }

}
