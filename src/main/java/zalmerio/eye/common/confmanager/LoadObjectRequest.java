package zalmerio.eye.common.confmanager;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks a conf manager to load one object: the unique key it is stored under (for file based
 * managers, the normalized file path).
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class LoadObjectRequest<UniqueKey> {

  protected UniqueKey key;
}
