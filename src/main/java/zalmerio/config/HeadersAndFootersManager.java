package zalmerio.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.util.FileUtil;

/**
 * Holds the relative paths of the header, footer and CSS files. Each path is served under
 * Configuration.ZALMERIO_SITE_HTTP_PATH and loaded from disk under Configuration.ZALMERIO_SITE_ROOT.
 * None of the per-path getters read the UserSecurity argument, so every user gets the same files.
 */
public class HeadersAndFootersManager {
  
  
  public final String HEADERS_AND_FOOTERS_CONF_TAG = "HeadersAndFootersSection";
  public final String HEADERS_AND_FOOTERS_PATH_ATT = "headersAndFootersPath";
  public final String CSS_PATH_ATT = "cssPath";
  
  public final String sep = System.getProperty("line.separator");

  private String defaultHeaderPath = null;
  private String defaultFooterPath = null;
  private String savedHeaderPath   = null;
  private String savedFooterPath   = null;
  private String tmpHeaderPath     = null;
  private String tmpFooterPath     = null;
  private String cssPath = null;
  

  private String headersAndFootersPath = null;
  
  static Logger log = Logger.getLogger(HeadersAndFootersManager.class);


  /**
   * Reads the base folder and CSS path from the first HeadersAndFootersSection child of elem, then
   * builds the six file paths from that base. A missing section throws inside the try. The error
   * is logged, and the paths are then built from whatever base is set, or from the built-in
   * fallback.
   */
  public void setConfiguration(Element elem) {
    
    try {
      Element cone  = (Element)elem.
        getElementsByTagName(HEADERS_AND_FOOTERS_CONF_TAG).item(0);
       
      // DOM getAttribute returns an empty string, not null, for an absent attribute. An existing
      // section without this attribute therefore gives an empty base, and the file names are taken
      // as-is.
      this.headersAndFootersPath = cone.getAttribute(HEADERS_AND_FOOTERS_PATH_ATT);
      
      this.cssPath = cone.getAttribute(CSS_PATH_ATT);
      
    } catch (Exception e) {
      log.error(e);
    }
    
    // This fallback applies only when the field is still null, such as on first load with no
    // section. A second call keeps the previous value if the section is then missing.
    if(headersAndFootersPath==null)
      headersAndFootersPath="uicenter/headersandfooters/";
    
    if(cssPath==null)
      cssPath="defaultroot/logeye/css/mainproduct.css";

    // set all file paths
    defaultHeaderPath = headersAndFootersPath+"defHeader.jsp";
    defaultFooterPath = headersAndFootersPath+"defFooter.jsp";
    savedHeaderPath   = headersAndFootersPath+"savedHeader.jsp";
    savedFooterPath   = headersAndFootersPath+"savedFooter.jsp";
    tmpHeaderPath     = headersAndFootersPath+"tmpHeader.jsp";
    tmpFooterPath     = headersAndFootersPath+"tmpFooter.jsp";
  }
  
  /**
   * Builds the element that setConfiguration reads back, using the same tag and attribute names.
   * On failure it logs and returns null.
   */
  public Element getConfiguration(Document doc) {
    
    Element elem = null;
    
    try {
      elem =  doc.createElement(HEADERS_AND_FOOTERS_CONF_TAG);
      elem.setAttribute(HEADERS_AND_FOOTERS_PATH_ATT,this.headersAndFootersPath);
      elem.setAttribute(CSS_PATH_ATT,this.cssPath);
      
    } catch (Exception e) {
      log.error(e);
    }
    return elem;
  }
  
  
  
  /////////////////////////////////////////////////////////////////////////////
  //
  //  Header & Footer custom path methods
  //
  /////////////////////////////////////////////////////////////////////////////   
  
  /**
   *  this method returns the path of the default header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    String        the path of the default header
   */
  public String getDefaultHeaderPath(UserSecurity security) {
    // Gives the browser-facing path: the site HTTP prefix followed by the relative path. The
    // matching *FilePath method gives the disk location of the same file.
    return(Configuration.ZALMERIO_SITE_HTTP_PATH+defaultHeaderPath);
  }
  /**
   *  this method returns the path of the default header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    String        the load path of the default header
   */
  public String getDefaultHeaderFilePath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_ROOT+defaultHeaderPath);
  }
  /**
   *  this method returns the file of the default header
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    File          the default header file
   */
  public File getDefaultHeaderFile(UserSecurity security) {
    String path = this.getDefaultHeaderFilePath(security);
    File file = new File(path);
    return(file);
  }
  /**
   *  set the path of the default header
   *
   *  @param     UserSecurity  the user which is using this header
   *  @param     String  the default header path
   */
  public void setDefaultHeaderPath(UserSecurity security,String defaultHeaderPath) {
    // Replaces the full relative path, not just the base folder. A later setConfiguration call
    // rebuilds it from the configured base.
    this.defaultHeaderPath = defaultHeaderPath;
  }

  /**
   *  this method returns the path of the default footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    String        the path of the default footer
   */
  public String getDefaultFooterPath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_HTTP_PATH+defaultFooterPath);
  }
  /**
   *  this method returns the the load path of the default footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    String        the load path of the default footer
   */
  public String getDefaultFooterFilePath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_ROOT+defaultFooterPath);
  }
  /**
   *  this method returns the default footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    File          the default footer file
   */
  public File getDefaultFooterFile(UserSecurity security) {
    String path = this.getDefaultFooterFilePath(security);
    File file = new File(path);
    return(file);
  }
  /**
   *  set the path of the default footer
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @param     String        the default footer path
   */
  public void setDefaultFooterPath(UserSecurity security,String defaultFooterPath) {
    this.defaultFooterPath = defaultFooterPath;
  }

  /**
   *  this method returns the path of the user-saved header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    String        the path of the saved header
   */
  public String getSavedHeaderPath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_HTTP_PATH+savedHeaderPath);
  }
  /**
   *  this method returns the the load path of the user-saved header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    String        the load path of the saved header
   */
  public String getSavedHeaderFilePath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_ROOT+savedHeaderPath);
  }
  /**
   *  this method returns the user-saved header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    File          the user-saved header file
   */
  public File getSavedHeaderFile(UserSecurity security) {
    String path = this.getSavedHeaderFilePath(security);
    File file = new File(path);
    return(file);
  }
  /**
   *  set the path of the saved header
   *
   *  @param     UserSecurity  the user which is using this header
   *  @param     String        the saved header path
   */
  public void setSavedHeaderPath(UserSecurity security,String savedHeaderPath) {
    this.savedHeaderPath = savedHeaderPath;
  }

  /**
   *  this method returns the path of the user-saved footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    String        the path of the saved footer
   */
  public String getSavedFooterPath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_HTTP_PATH+savedFooterPath);
  }
  /**
   *  this method returns the the load path of the user-saved footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    String        the load path of the saved footer
   */
  public String getSavedFooterFilePath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_ROOT+savedFooterPath);
  }
  /**
   *  this method returns the user-saved footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    File          the user-saved footer file
   */
  public File getSavedFooterFile(UserSecurity security) {
    String path = this.getSavedFooterFilePath(security);
    File file = new File(path);
    return(file);
  }
  /**
   *  set the path of the saved footer
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @param     String        the saved footer path
   */
  public void setSavedFooterPath(UserSecurity security,String savedFooterPath) {
    this.savedFooterPath = savedFooterPath;
  }

  /**
   *  this method returns the the load path of the temporary header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    String        the load path of the temporary header
   */
  public String getTmpHeaderFilePath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_ROOT+tmpHeaderPath);
  }
  /**
   *  this method returns the path of the temporary header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    String        the path of the temporary header
   */
  public String getTmpHeaderPath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_HTTP_PATH+tmpHeaderPath);
  }
  /**
   *  this method returns the temporary header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    File          the temporary header file
   */
  public File getTmpHeaderFile(UserSecurity security) {
    String path = this.getTmpHeaderFilePath(security);
    File file = new File(path);
    return(file);
  }
  /**
   *  set the path of the temporary header
   *
   *  @param     UserSecurity  the user which is using this header
   *  @param     String        the temporary header path
   */
  public void setTmpHeaderPath(UserSecurity security, String TmpHeaderPath) {
    this.tmpHeaderPath = TmpHeaderPath;
  }

  /**
   *  this method returns the the load path of the temporary footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    String        the load path of the temporary footer
   */
  public String getTmpFooterFilePath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_ROOT+tmpFooterPath);
  }
  /**
   *  this method returns the path of the temporary footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    String        the path of the temporary footer
   */
  public String getTmpFooterPath(UserSecurity security) {
    return(Configuration.ZALMERIO_SITE_HTTP_PATH+tmpFooterPath);
  }
  /**
   *  this method returns the temporary footer file
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @return    File          the temporary footer file
   */
  public File getTmpFooterFile(UserSecurity security) {
    String path = this.getTmpFooterFilePath(security);
    File file = new File(path);
    return(file);
  }
  /**
   *  set the path of the temporary footer
   *
   *  @param     UserSecurity  the user which is using this footer
   *  @param     String        the temporary footer path
   */
  public void setTmpFooterPath(UserSecurity security, String tmpFooterPath) {
    this.tmpFooterPath = tmpFooterPath;
  }

  /**
   *  this method returns the content of the current header file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    String        the content of the current header file
   */
  public String getCurrentHeader(UserSecurity security) {

    // The "current" header is the temporary file, which holds the text last verified, saved or
    // restored.
    BufferedReader hreader;
    String nextLine = "";
    String currentHeader = "";

    try {
      hreader = new BufferedReader(new FileReader(this.getTmpHeaderFile(security)));
      while ((nextLine = hreader.readLine())!=null) {
        // Each line gets the platform line separator appended, so the result always ends with one,
        // even when the file did not. A missing or unreadable file is logged and gives whatever
        // text was read so far, which may be empty.
        currentHeader = currentHeader + nextLine;
        currentHeader = currentHeader + sep;
      }
      // Close runs only when reading succeeds. After an exception the reader is left open.
      hreader.close();
    } catch (Exception e) {
      log.error(e);
    }
    return(currentHeader);
  }
  /**
   *  this method returns the content of the current footer file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @return    String        the content of the current footer file
   */
  public String getCurrentFooter(UserSecurity security) {

    BufferedReader freader;
    String nextLine = "";
    String currentFooter = "";

    try {
      freader = new BufferedReader(new FileReader(this.getTmpFooterFile(security)));
      while ((nextLine = freader.readLine())!=null) {
        currentFooter = currentFooter + nextLine;
        currentFooter = currentFooter + sep;
      }
      freader.close();
    } catch (Exception e) {
      log.error(e);
    }
    return(currentFooter);
  }

  /**
   *  this method copy header and footer from the user-saved
   *  files to the temporary files which will be verified
   *
   *  @param     UserSecurity  the user which is using this header
   */
  public void copySavedToTmp(UserSecurity security) {
    // If the header copy throws, the footer copy is skipped. The temporary pair can then be left
    // out of step.
    try {
      // copy saved files to temporary files
      FileUtil.copy(this.getSavedHeaderFile(security),this.getTmpHeaderFile(security),true);
      FileUtil.copy(this.getSavedFooterFile(security),this.getTmpFooterFile(security),true);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * this method writes the selected Header and Footer to the
   * temporary files to be verified
   *
   * @param headerText    The content of the new header file
   * @param footerText    The content of the new footer file
   * @param security      The user using the header and the footer
   */
  public void doVerify(String headerText,String footerText,UserSecurity security) {
    try {
      // FileWriter truncates the temporary files as soon as they open, before any text is written.
      // A null headerText or footerText makes write throw, which leaves the files empty or partly
      // written, and the error is only logged.
      BufferedWriter tmpHeaderWriter = new BufferedWriter(new FileWriter(this.getTmpHeaderFile(security)));
      BufferedWriter tmpFooterWriter = new BufferedWriter(new FileWriter(this.getTmpFooterFile(security)));
      // Writes the text as given, with no line separator added. getCurrentHeader adds one per line
      // when reading it back.
      tmpHeaderWriter.write(headerText);
      tmpHeaderWriter.flush();
      tmpFooterWriter.write(footerText);
      tmpFooterWriter.flush();
      tmpHeaderWriter.close();
      tmpFooterWriter.close();
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * this method saves the new Header & Footer
   *
   * @param headerText    The content of the new header file
   * @param footerText    The content of the new footer file
   * @param security      The user using the header and the footer 
   */
  public void doSave(String headerText,String footerText,UserSecurity security) {
    try {
      // Opening both writers truncates the saved files first, so a failure after this point can
      // leave them empty.
      BufferedWriter savedHeaderWriter = new BufferedWriter(new FileWriter(this.getSavedHeaderFile(security)));
      BufferedWriter savedFooterWriter = new BufferedWriter(new FileWriter(this.getSavedFooterFile(security)));
      savedHeaderWriter.write(headerText);
      savedHeaderWriter.flush();
      savedFooterWriter.write(footerText);
      savedFooterWriter.flush();
      savedHeaderWriter.close();
      savedFooterWriter.close();
    } catch (Exception e) {
      log.error(e);
    }
    // update the temporary header and footer files
    this.copySavedToTmp(security);
  }
  /**
   * the operator can use this method to restore the defaults
   * header and footer
   *
   * @param security      The user using the header and the footer 
   */
  public void doDefault(UserSecurity security) {
    try {
      // copy the default files to saved files
      File defaultHeaderFile = this.getDefaultHeaderFile(security);
      File defaultFooterFile = this.getDefaultFooterFile(security);
      File savedHeaderFile = this.getSavedHeaderFile(security);
      File savedFooterFile = this.getSavedFooterFile(security);
      FileUtil.copy(defaultHeaderFile,savedHeaderFile,true);
      FileUtil.copy(defaultFooterFile,savedFooterFile,true);
      // update the temporary header and footer files
      this.copySavedToTmp(security);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   *  this method returns the path of the css file
   *
   *  @param     UserSecurity  the user which is using this css file
   *  @return    String        the path of the css file
   */
  public String getCssPath(UserSecurity security) {
    // Resolves cssPath against Configuration.ZALMERIO_ROOT_PATH. If FileUtil.getFile returns null, a
    // fixed relative path is returned instead of an absolute one.
    File f = FileUtil.getFile(new File(Configuration.ZALMERIO_ROOT_PATH), cssPath);
    
    return (f == null)?"defaultroot/logeye/css/mainproduct.css":f.getAbsolutePath();
  }

  /**
   *  set the path of the css file
   *
   *  @param     UserSecurity  the user which is using this header
   *  @param     String        the css file path
   */
  public void setCssPath(UserSecurity security, String cssPath) {
    this.cssPath = cssPath;
  }
}
