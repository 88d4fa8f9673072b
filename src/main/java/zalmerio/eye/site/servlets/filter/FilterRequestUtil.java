package zalmerio.eye.site.servlets.filter;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.crypto.CryptoUtil;

public class FilterRequestUtil {
  
  public static String EXPORT_ATTR = "isExport";
  
  /**
   * Rejects only when enhanced security mode and this property are both on. Temp paths match
   * either by a leading "/temp" or by "logeye/temp" anywhere in the URL.
   */
  public static boolean shouldRejectDownloadURL(String url) {
    return ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() && 
        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.shouldRejectDownloadURL", false) &&
        (url.startsWith("/temp") || url.contains("logeye/temp")); // in enhanced security mode, requests to temp files may be forbidden
  }
  
  public static boolean checkIsExport(HttpServletRequest request) {
    UserEnvironment env = UserEnvironment.getUserEnvironment(request);
    Object isExport = env.getGlobalAttribute(EXPORT_ATTR);
    // The attribute is stored as the string "true" or "false" by setIsExport, so it is compared as
    // a string.
    return "true".equals(isExport);
  }
  
  /**
   * With no header or an empty one, the attribute is left unchanged. Any decrypt or parse failure
   * stores "false".
   */
  public static void setIsExport(HttpServletRequest request) {
    String exportTokenHeader = request.getHeader("exportToken");
    if (exportTokenHeader != null && exportTokenHeader.length() > 0) {
      String decryptFromHex = null;
      try {
        decryptFromHex = CryptoUtil.decryptFromHex(exportTokenHeader);
      } catch (Exception e) {
        decryptFromHex = null;
      }
      boolean val = false;
      String split[] = decryptFromHex == null ? new String[0] : decryptFromHex.split(":");
      if (split.length == 2) {
        try {
          long l = Long.parseLong(split[1]);
          // The token must decrypt to exactly two colon-separated parts, the second in epoch
          // millis. It counts as an export while at most one hour (3,600,000 ms) has passed since
          // then.
          if (System.currentTimeMillis() - l <= 1000 * 60 * 60) {
            val = true;
          }
        } catch (Exception e) {
          val = false;
        }
      }
      UserEnvironment env = UserEnvironment.getUserEnvironment(request);
      env.setGlobalAttribute(EXPORT_ATTR, String.valueOf(val));
    }
  }

}
