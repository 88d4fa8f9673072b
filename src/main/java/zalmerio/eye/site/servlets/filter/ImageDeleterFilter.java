package zalmerio.eye.site.servlets.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.config.Configuration;

/**
 * Filter to delete images from the file system after they are downloaded 
 */
public class ImageDeleterFilter implements Filter {

  private boolean doDeleteImages;
  /**
   * Filled only in init and read on every request.
   */
  private HashSet imageNamesToDelete = new HashSet();

  public void destroy() {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) 
                               throws IOException, ServletException {

    // Deletion runs after the chain, so the image is served before it is removed.
    chain.doFilter(req, res);
    
    if (doDeleteImages) {
      String uri = ((HttpServletRequest) req).getRequestURI();
      int index1 = uri.indexOf("temp/images");
      if (index1 > -1) {
        boolean found = false;
        Iterator it = this.imageNamesToDelete.iterator();
        String imageNameToDelete = null;
        while (it.hasNext()) {
          imageNameToDelete = (String) it.next();
          // Any registered name appearing anywhere in the URI qualifies the file.
          int index2 = uri.indexOf(imageNameToDelete);
          if (index2 > -1) {
            found = true;
            break;
          }
        }
        if (found) {
          // The path is the site root plus the URI from "temp/images" on.
          String imagePath = Configuration.ZALMERIO_SITE_ROOT + uri.substring(index1);
          File imageFile = new File(imagePath);
          File tempImagesDir = new File(Configuration.ZALMERIO_SITE_ROOT + "temp/images");
          // Canonical paths resolve "../" segments, so only files inside temp/images pass. The
          // appended separator keeps a sibling such as "temp/images2" from matching.
          if (imageFile.exists()
              && imageFile.getCanonicalPath().startsWith(tempImagesDir.getCanonicalPath() + File.separator)) {
            imageFile.delete();
          }
        }
      }
    }
  }


  public void init(FilterConfig config) throws ServletException {
    // Deletion is on by default.
    this.doDeleteImages = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.transaction.widget.doDeleteImages", true);
    this.imageNamesToDelete.add("transactionGadgetImage");
  }
}
