/*
 * Serializable wrapper for an array of TypeModelSelection entries; of builds a one-element array
 * from a single selection, and setIds keeps the given array itself, so later changes to it show
 * through getIds.
 */
package zalmerio.middleware.bl.commons;

import java.io.Serializable;

public class TypeModelMultiSelection  implements Serializable{

        private static final long serialVersionUID = 4496770504403191597L;
        
        private TypeModelSelection[] ids;

        public static TypeModelMultiSelection of(TypeModelSelection id){
            TypeModelMultiSelection ret = new TypeModelMultiSelection();
            ret.ids = new TypeModelSelection[]{id};
            return ret;
        }

        /**
         * @return the ids
         */
        public TypeModelSelection[] getIds() {
            return ids;
        }

        /**
         * @param ids the ids to set
         */
        public void setIds(TypeModelSelection[] ids) {
            this.ids = ids;
        }
        
}
