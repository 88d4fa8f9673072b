/*
 * Base for wizard helpers that discover installed applications and record each one as an
 * ApplicationSignature in a shared list. Subclasses implement discover, the permission check for a
 * path and the remote file-existence test, and this class supplies the shared steps they draw on.
 * A discovery resolves a candidate path, confirms it exists (locally, or through the network hook
 * when a host is set), obtains a version, builds the signature from the WizardSignature templates
 * and then fills in its execution check. Path-uniqueness and version-range checks read the same
 * WizardSignature and list, so wizardSignature must be set before most methods run.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This helper class returns a list of discovered application signatures
 */

public abstract class WizardSignatureHelper {

  protected WizardSignature wizardSignature;

  /**
   * Raw list whose elements are ApplicationSignature objects; isPathUnique casts each entry, so
   * any other element type fails there.
   */
  protected ArrayList applicationSignatures = new ArrayList();

  protected Media media;
  protected Account account;

  protected String host;

  /**
   * These two flags are only stored and exposed here; no method in this class reads them.
   */
  protected boolean discoverByDefaultPathOnly = false;
  protected boolean externalPrepareMedia = false;

  /**
   * Last error text for callers; clearErrorMessage resets it to null.
   */
  protected String errorMeassge;

  /**
   * Leaves wizardSignature null, and the signature-driven methods below dereference that field.
   */
  public WizardSignatureHelper() {

  }

  public WizardSignatureHelper(WizardSignature signature) {
    wizardSignature = signature;
  }

  public abstract ApplicationDiscoveryResult discover();

  /**
   * True only when the signature names a non-empty can-be-executed check.
   */
  protected boolean isUseCanBeExecutedCheck() {
    return (wizardSignature.getCanBeExecutedCheck() != null && !wizardSignature.getCanBeExecutedCheck().equals(""));
  }

  protected abstract AppCanBeExecutedWrapper validateAppPermissions(String filePath);

  /**
   * Copies the subclass's verdict and message onto the signature; a null wrapper leaves the
   * signature's existing values untouched.
   */
  protected void validateAppPermissions(ApplicationSignature applicationSignature) {
    AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
    appCanBeExecutedWrapper = validateAppPermissions(applicationSignature.getPath());
    if (appCanBeExecutedWrapper != null) {
      applicationSignature.setCanBeExecuted(appCanBeExecutedWrapper.canBeExecuted);
      applicationSignature.setMessage(appCanBeExecutedWrapper.getMessage());
    }
  }

  public ArrayList getApplicationSignatures() {
    return applicationSignatures;
  }

  public void setApplicationSignatures(ArrayList applicationSignatures) {
    this.applicationSignatures = applicationSignatures;
  }

  public void setMedia(Media media) {
    this.media = media;
  }

  public void setAccount(Account account) {
    this.account = account;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  /**
   * A null or empty host means the local machine. This choice decides between java.io.File and the
   * network hook in isFileExists, and gates discoverByWebContainerProperty.
   */
  public boolean isLocalhost() {
    return host == null || host.equals("");
  }

  /**
   * Tries a case-sensitive match first and falls back to a lowercased text and pattern only when
   * that returns null, so an exact-case match always wins.
   */
  protected String getRegexpValue(String text, String regexp, boolean useDotAll) {
    String regexpValue = null;
    regexpValue = getRegexpValue(text, regexp, useDotAll, false);
    if (regexpValue == null) {
      regexpValue = getRegexpValue(text, regexp, useDotAll, true);
    }
    return regexpValue;
  }

  /**
   * The whole text must match (matches, not find), and the trimmed first capture group is
   * returned. For text "Version: 4.2 " and pattern "Version:(.*)" the result is "4.2". Returns
   * null when nothing matches; DOTALL lets . span line breaks.
   */
  protected String getRegexpValue(String text, String regexp, boolean useDotAll, boolean ignoreCase) {
    String regexpValue = null;
    Pattern pattern = null;
    Matcher matcher = null;

    if (ignoreCase) {
      text = text.toLowerCase();
      regexp = regexp.toLowerCase();
    }

    if (useDotAll) {
      pattern = Pattern.compile(regexp, Pattern.DOTALL);
    } else {
      pattern = Pattern.compile(regexp);
    }

    matcher = pattern.matcher(text);
    if (matcher.matches()) {
      regexpValue = matcher.group(1).trim();
    }
    return regexpValue;
  }

  /**
   * A null path is never unique. One trailing slash or backslash is dropped from both sides before
   * comparing, so "C:\app\" matches an existing "C:\app". The comparison is otherwise exact and
   * case-sensitive.
   */
  protected boolean isPathUnique(String path) {
    String currentPath = null;
    if (path == null) {
      return false;
    }

    if (path.endsWith("\\") || path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }

    for (int i = 0; i < applicationSignatures.size(); i++) {
      currentPath = ((ApplicationSignature) applicationSignatures.get(i)).getPath();

      if (currentPath.endsWith("\\") || currentPath.endsWith("/")) {
        currentPath = currentPath.substring(0, currentPath.length() - 1);
      }

      if (path.equals(currentPath)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The path argument is not consulted; the version comes from the wizard metadata and is null
   * when the wizard info or its metadata is missing.
   */
  protected String getVersionFromPath(String path) {
    String version = null;
    if (wizardSignature.getWizardInfo() != null && wizardSignature.getWizardInfo().getMetaData() != null) {
      version = wizardSignature.getWizardInfo().getMetaData().getVersion();
    }
    return version;
  }

  /**
   * Versions are compared part by part, numeric parts as numbers, so "9.0" sorts before "10.0".
   * Any null bound or version means not supported.
   */
  protected boolean isVersionSupported(String version) {
    boolean isSupportedVersion = false;

    String fromVersion = wizardSignature.getFromVersion();
    String toVersion = wizardSignature.getToVersion();

    if (version == null || fromVersion == null || toVersion == null) {
      return false;
    }

    // The version must lie within fromVersion..toVersion inclusive; for example "9.5" passes for
    // the range "9.0" to "10.0".
    isSupportedVersion = compareVersions(fromVersion, version) <= 0;
    if (isSupportedVersion && toVersion != null) {
      isSupportedVersion = compareVersions(toVersion, version) >= 0;
    }

    // A wildcard like "10.x" fails the full comparison against toVersion "10.5", because "5" sorts
    // before "x" as text. It is then retried on the leading numbers only, 9 <= 10 <= 10 for the
    // range "9.0" to "10.5", and accepted.
    if (!isSupportedVersion && version.endsWith(".x")) {
      String versionPrefix = version.substring(0, version.indexOf("."));
      String fromVersionPrefix = fromVersion.indexOf(".") > -1 ? fromVersion.substring(0, fromVersion.indexOf(".")) : fromVersion;
      String toVersionPrefix = toVersion.indexOf(".") > -1 ? toVersion.substring(0, toVersion.indexOf(".")) : toVersion;
      isSupportedVersion = compareVersions(fromVersionPrefix, versionPrefix) <= 0;

      if (isSupportedVersion) {
        isSupportedVersion = compareVersions(toVersionPrefix, versionPrefix) >= 0;
      }

    }

    return isSupportedVersion;
  }

  /**
   * Returns negative, zero or positive like compareTo. Dot-separated parts are compared pairwise:
   * as BigInteger when both are all digits, so long parts cannot overflow, and as text otherwise.
   * If all shared parts are equal, the version with more parts is greater, so "1.2" < "1.2.3".
   */
  private static int compareVersions(String a, String b) {
    String[] aParts = a.split("\\.");
    String[] bParts = b.split("\\.");
    for (int i = 0; i < aParts.length && i < bParts.length; i++) {
      int result;
      if (aParts[i].matches("\\d+") && bParts[i].matches("\\d+")) {
        result = new BigInteger(aParts[i]).compareTo(new BigInteger(bParts[i]));
      } else {
        result = aParts[i].compareTo(bParts[i]);
      }
      if (result != 0) {
        return result;
      }
    }
    return aParts.length - bParts.length;
  }

  /**
   * Readme-based discovery needs both a readme file name and a version regexp.
   */
  protected boolean isUseReadmeFile() {
    return (wizardSignature.getReadmeFileName() != null &&
        !wizardSignature.getReadmeFileName().equals("")) &&
        (wizardSignature.getVersionRegexp() != null &&
        !wizardSignature.getVersionRegexp().equals(""));
  }

  /**
   * Registry-file discovery needs the XML file name, element tag and attribute name all non-empty.
   */
  protected boolean isUseRegistryFile() {
    return (wizardSignature.getXmlFileName() != null &&
        !wizardSignature.getXmlFileName().equals("")) &&
        (wizardSignature.getXmlElementTagName() != null &&
        !wizardSignature.getXmlElementTagName().equals("")) &&
        (wizardSignature.getXmlElementAttributeName() != null &&
        !wizardSignature.getXmlElementAttributeName().equals(""));
  }

  protected boolean isUseWebContainerProperty() {
    return (wizardSignature.getWebContainerProperty() != null &&
        !wizardSignature.getWebContainerProperty().equals(""));
  }

  protected boolean isUseWebContainerPropertyRegexp() {
    return (wizardSignature.getWebContainerPropertyRegexp() != null &&
        !wizardSignature.getWebContainerPropertyRegexp().equals(""));
  }

  /**
   * Builds the signature from the WizardSignature templates. The [VERSION] token in id and name is
   * replaced with the found version, and when a template is null or empty the wizard info's ID or
   * name is used as is. Only one trailing character is cut from path, which matches a
   * one-character separator such as File.separator.
   */
  protected ApplicationSignature createApplicationSignature(String path, String version, String seperator) {
    String id = null;
    String name = null;
    ApplicationSignature applicationSignature = new ApplicationSignature();
    applicationSignature.setWizardId(wizardSignature.getWizardInfo().getID());

    id = wizardSignature.getId();
    if (id != null && !id.equals("")) {
      id = ZalmerioUtil.replaceAll(id, "[VERSION]", version);
      applicationSignature.setId(id);
    } else {
      applicationSignature.setId(wizardSignature.getWizardInfo().getID());
    }

    name = wizardSignature.getName();
    if (name != null && !name.equals("")) {
      name = ZalmerioUtil.replaceAll(name, "[VERSION]", version);
      applicationSignature.setName(name);
    } else {
      applicationSignature.setName(wizardSignature.getWizardInfo().getName());
    }

    if (path.endsWith(seperator)) {
      path = path.substring(0, path.length() - 1);
    }
    applicationSignature.setPath(path);
    applicationSignature.setVersion(version);
    return applicationSignature;
  }

  /**
   * Result of a subclass permission check: whether the application can be executed, plus a message
   * that validateAppPermissions copies onto the signature.
   */
  protected class AppCanBeExecutedWrapper {
    boolean canBeExecuted = false;
    String message;

    AppCanBeExecutedWrapper(boolean canBeExecuted, String message) {
      this.canBeExecuted = canBeExecuted;
      this.message = message;
    }

    public boolean isCanBeExecuted() {
      return canBeExecuted;
    }

    public String getMessage() {
      return message;
    }

  }


  public void setDiscoverByDefaultPathOnly(boolean discoverByDefaultPathOnly) {
    this.discoverByDefaultPathOnly = discoverByDefaultPathOnly;
  }

  public boolean isExternalPrepareMedia() {
    return externalPrepareMedia;
  }

  public void setExternalPrepareMedia(boolean externalPrepareMedia) {
    this.externalPrepareMedia = externalPrepareMedia;
  }

  /**
   * Local-only discovery from a JVM system property whose name the signature supplies. Returns
   * null when a host is set, the property is unset, the optional regexp does not match, the path
   * does not exist or no version is known.
   */
  protected ApplicationSignature discoverByWebContainerProperty() {
    ApplicationSignature applicationSignature = null;
    String path = null;
    String version = null;

    if (isLocalhost()) {
      path = System.getProperty(wizardSignature.getWebContainerProperty());
      if (path != null) {
        try {
          File canonical = new File(path);
          // If canonicalization fails, the raw property value is kept.
          path = canonical.getCanonicalPath();
        } catch (IOException e) {
        }

        if (isUseWebContainerPropertyRegexp()) {
          // The regexp's first capture group becomes the path; no match yields null, which the
          // next check stops on.
          path = getRegexpValue(path, wizardSignature.getWebContainerPropertyRegexp(), false);
        }

        if (path != null && isFileExists(path)) {
          version = getVersionFromPath(path);
          if (version != null) {
            applicationSignature = createApplicationSignature(path, version, File.separator);
            // Runs after creation so the subclass's can-be-executed verdict is recorded on the
            // returned signature.
            validateAppPermissions(applicationSignature);
          }
        }
      }
    }

    return applicationSignature;
  }

  protected boolean useCheckFile() {
    return (wizardSignature.getCheckFile() != null
            && !wizardSignature.getCheckFile().equals(""));
  }

  protected boolean isFileExists(String path) {
    return isFileExists(path, null);
  }

  /**
   * Joins path and file with File.separator, adding it only when path does not already end with
   * one; a null file checks path itself. Local hosts use java.io.File, remote ones the subclass's
   * isNetworkFileExists.
   */
  protected boolean isFileExists(String path, String file) {
    boolean fileExists = false;
    String filePath = path;
    if (file != null) {
      if (filePath.endsWith(File.separator)) {
        filePath = filePath + file;
      } else {
        filePath = filePath + File.separator + file;
      }
    }

    if (isLocalhost()) {
      fileExists = isLocalFileExists(filePath);
    } else {
      fileExists = isNetworkFileExists(filePath);
    }

    return fileExists;
  }

  protected boolean isLocalFileExists(String filePath) {
    File f = new File(filePath);
    return f.exists();
  }

  /**
   * Called only when a host is set, and receives the already joined path.
   */
  protected abstract boolean isNetworkFileExists(String filePath);

  public String getErrorMeassge() {
    return errorMeassge;
  }

  public void setErrorMeassge(String errorMeassge) {
    this.errorMeassge = errorMeassge;
  }

  public void clearErrorMessage() {
    errorMeassge = null;
  }

}
