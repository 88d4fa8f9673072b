/*
 * Per-handler flags that getCacheHandlerForKey checks before it sends an edit or a removal to the
 * handler holding a key; both default to true.
 */
package zalmerio.eye.common.confmanager;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * General purpose handler configuration
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class HandlerConf {

  @Builder.Default()
  protected boolean isEditable = true;

  @Builder.Default()
  protected boolean isDeletable = true;

}
