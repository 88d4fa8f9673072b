/*
 * Empty base for init requests; the file manager casts it to its own request type.
 */
package zalmerio.eye.common.confmanager;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class InitConfManagerRequest {

}
