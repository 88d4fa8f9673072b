/*
 * Turns a java.util.logging properties file into a log-file description for the wizard.
 * parseConfiguration loads the inherited file and continues only if the handlers list includes
 * FileHandler. It converts the FileHandler name pattern into the wizard's {string} placeholders,
 * resolves its directory tokens to a real directory, then builds a text or XML pattern info
 * depending on the configured formatter. Valid results are appended to the inherited list; any
 * exception is logged and ends parsing with nothing added.
 */
package zalmerio.eye.admin.wizards.common.winevent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationDataInfo;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationXMLPatternInfo;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Utility for parsing java.util.logging properties files.
 */
public class WinEventConfigurator extends WizardConfigurator {

  protected static Logger logger = Logger.getLogger(WinEventConfigurator.class);

  /**
   * Set by parseConfiguration and then read by the create*Info methods, so those must run after
   * the name pattern is resolved.
   */
  private String namePattern = null;
  private String fileDir = null;

  /**
   * Record layout for SimpleFormatter output: a date line with two text fields, then level and
   * message on the next line.
   */
  static final String dataPattern = "{date, MMM d, yyyy h:mm:ss a} {string} {string}{eol}{priority,INFO;WARNING;" +
                  "SEVERE;CONFIG;FINE;FINER;FINEST}: {string}";

  static final String HANDLERS = "handlers";
  static final String HANDLER_PACKAGE = "java.util.logging.FileHandler";
  static final String FORMATTER_PACKAGE = "java.util.logging.FileHandler.formatter";

  static final String SIMPLE_FORMATTER = "java.util.logging.SimpleFormatter";
  static final String XML_FOMATTER = "java.util.logging.XMLFormatter";

  public WinEventConfigurator() {
  }

  public void parseConfiguration() {
    FileInputStream fis = null;
    try {
      Properties prop = new Properties();
      WizardConfigurationDataInfo info = null;
      fis = new FileInputStream(file);
      prop.load(fis);

      // A missing handlers property yields an empty array, so the file is skipped.
      String hand[] = parseHandlers(prop, HANDLERS);
      String formatter;
      boolean isfile = false;

      for (int i = 0; i < hand.length; i++) {
        if (hand[i].equals(HANDLER_PACKAGE)) {
          isfile = true;
          break;
        }
      }
      if (!isfile) {
        return;
      }
      formatter = prop.getProperty(FORMATTER_PACKAGE);
      namePattern = prop.getProperty("java.util.logging.FileHandler.pattern");
      // Generation and unique numbers become wildcards and an escaped percent sign becomes a
      // literal one; for example "java%u.%g.log" becomes "java{string}.{string}.log".
      namePattern = ZalmerioUtil.replaceAll(namePattern, "%g", "{string}");
      namePattern = ZalmerioUtil.replaceAll(namePattern, "%u", "{string}");
      namePattern = ZalmerioUtil.replaceAll(namePattern, "%%", "%");

      File dir = getRootDirectory();
      boolean hasRootDirectory = dir != null;

      // check directory pattern
      int index = -1;
      // Everything up to and including %t is dropped and replaced by a directory: the root
      // directory if one is set, otherwise java.io.tmpdir, falling back to user.home when that
      // property is absent.
      if ((index = namePattern.indexOf("%t")) >= 0) {
        if (!hasRootDirectory) {
          String tmpDir = System.getProperty("java.io.tmpdir");
          if (tmpDir == null) {
            tmpDir = System.getProperty("user.home");
          }
          dir = new File(tmpDir);
        }
        namePattern = namePattern.substring(index + 2, namePattern.length());
      }

      // %h is handled the same way, defaulting to user.home when no root directory is set.
      if ((index = namePattern.indexOf("%h")) >= 0) {
        if (!hasRootDirectory) {
          String tmpDir = System.getProperty("user.home");
          dir = new File(tmpDir);
        }
        namePattern = namePattern.substring(index + 2, namePattern.length());
      }

      File temp = null;
      if (dir != null) {
        temp = FileUtil.getFile(dir, namePattern);
      } else {
        temp = new File(namePattern);
      }
      // The resolved file is split into its directory and its bare name; a pattern with no parent
      // directory resolves to "./".
      fileDir = temp.getParent();
      if (fileDir == null) {
        fileDir = "./";
      }

      namePattern = temp.getName();

      // Only SimpleFormatter and XMLFormatter are recognised; any other formatter logs an error
      // and adds nothing.
      if (formatter.equals(SIMPLE_FORMATTER)) {
        info = createSimpleFormatInfo(prop);
      } else if (formatter.equals(XML_FOMATTER)) {
        info = createXMLFormatInfo(prop);
      } else {
        logger.error("File " + file + " type is not supported. Supported types: Properties, XML");
        return;
      }
      info.setName("JavaLogging");
      info.setFileDir(fileDir);
      if (info.isValid()) {
        list.add(info);
      } else {
        logger.error("Info " + info.toString() + " is not valid");
      }
    } catch (Exception e) {
      logger.error(e);
      e.printStackTrace();
    } finally {
      try {
        if(fis!=null) fis.close();
      } catch (Exception e) {
      }
    }
  }

  protected WizardWinEventPatternInfo createSimpleFormatInfo(Properties properties) {
    WizardWinEventPatternInfo info = new WizardWinEventPatternInfo();
    info.setDescription("Java.util.logging log file");
    info.setType("WinEvent");
    info.setFileNamePattern(namePattern);
    info.setPattern(dataPattern);
    return info;
  }

  /**
   * Reads the record template shipped with the wizard and takes its element name from the text
   * between the first character and the first space or '>', whichever comes first, so "<record
   * a='1'>" gives "record". Returns null when the template has no '>'.
   */
  protected WizardConfigurationXMLPatternInfo createXMLFormatInfo(Properties properties) {
    WizardConfigurationXMLPatternInfo info = new WizardConfigurationXMLPatternInfo();
    String fileName = "xml/RecordPattern.xml";
    String recordString = getStringFormFile(fileName);
    info.setDescription("This is a java.util.logging xml layout log.");
    info.setType("Xml");
    info.setFileNamePattern(namePattern);
    info.setPattern(recordString);
    int index = recordString.indexOf(">");
    int indexSpace = recordString.indexOf(" ");
    if (indexSpace != -1 && index > indexSpace) {
      index = indexSpace;
    }

    if (index >= 0) {
      String tagName = recordString.substring(1, index);
      info.setElementTagName(tagName);
    } else {
      return null;
    }
    return info;
  }

  private String getStringFormFile(String fileName) {
    return FileUtil.getStringFormFile(new File(WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath(), fileName));
  }

  /**
   * Splits the value on whitespace and commas and drops empty pieces, so "a.Handler, b.Handler"
   * gives two entries.
   */
  private String[] parseHandlers(Properties properties, String propertyName) {
    String hands = properties.getProperty(propertyName);
    if (hands == null) {
      return new String[0];
    }
    hands = hands.trim();
    int ix = 0;
    Vector result = new Vector();
    while (ix < hands.length()) {
      int end = ix;
      while (end < hands.length()) {
        if (Character.isWhitespace(hands.charAt(end))) {
          break;
        }
        if (hands.charAt(end) == ',') {
          break;
        }
        end++;
      }
      String word = hands.substring(ix, end);
      ix = end + 1;
      word = word.trim();
      if (word.length() == 0) {
        continue;
      }
      result.add(word);
    }
    return (String[]) result.toArray(new String[result.size()]);
  }

  public static void main(String args[])
  {
  }
}
