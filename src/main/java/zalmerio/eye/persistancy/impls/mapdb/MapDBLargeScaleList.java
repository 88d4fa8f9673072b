/*
 * List that backs the large scale list with a MapDB-based list built from the parent's init
 * request.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import java.util.List;
import java.util.StringJoiner;

import zalmerio.eye.persistancy.LargeScaleListInitRequest;
import zalmerio.eye.persistancy.list.XPLGLargeScaleList;

public class MapDBLargeScaleList<E> extends XPLGLargeScaleList<E> {
	private static final long serialVersionUID = 1342635779011175476L;

	public MapDBLargeScaleList(LargeScaleListInitRequest<E> listInitRequest) {
		super(listInitRequest);
	}

	@Override
	protected List<E> createLargeScaleList() {
		try{
			MapDBListImpl<E> list = new MapDBListImpl<>(listInitRequest);
			return list;
		}catch(Throwable t){
			log.error("Could not init map db list", t);
			return createBasicList();
		}
	}

	@Override
	public String toString(){
		try {
			//in case of large lists, dont print the whole lists rather state it is a large list of size X
			if(size() < 20){
				StringJoiner sj = new StringJoiner(",");
				for (E item : delegateList) {
					sj.add(String.valueOf(item));
				}
				return sj.toString();
			}
			return "list is of size " + size();
		}
		catch (Throwable e){
			return "";
		}
	}


}
