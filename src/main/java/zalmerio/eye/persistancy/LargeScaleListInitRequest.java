package zalmerio.eye.persistancy;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Immutable-by-convention settings for creating a large scale list; instances are made only
 * through the builder since the constructor is protected.
 */
public class LargeScaleListInitRequest <E> implements Cloneable, Serializable {
	private static final long serialVersionUID = 17691788173360221L;

	/**
	 * Transient, so the existing collection and comparator are lost when the request is
	 * serialized; only the size limit and force flag survive.
	 */
	protected transient List<E> existingCollection;
	protected int maxSizeBeforePersisting;
	protected transient Comparator<E> comparator;
	protected boolean isForceLargeScale;

	protected LargeScaleListInitRequest(List<E> existingCollection, int maxSizeBeforePersisting, Comparator<E> comparator, boolean isForceLargeScale) {
		this.existingCollection = existingCollection;
		this.maxSizeBeforePersisting = maxSizeBeforePersisting;
		this.comparator = comparator;
		this.isForceLargeScale = isForceLargeScale;
	}

	/**
	 * Get a builder in order to set the desired list init request values
	 * @param <E> The generic type
	 * @return LargeScaleListInitRequestBuilder
	 */
	public static <E> LargeScaleListInitRequestBuilder<E> builder(){
		return new LargeScaleListInitRequestBuilder<>();
	}

	/**
	 * Builder for {@link LargeScaleListInitRequest}.
	 * @param <E> the generic type
	 */
	public static class LargeScaleListInitRequestBuilder<E>{
		protected List<E> existingCollection = null;
		/**
		 * A value of -1 means no size limit was set by the caller.
		 */
		protected int maxSizeBeforePersisting = -1;
		protected Comparator<E> comparator = null;
		protected boolean isForceLargeScale = false;

		/**
		 * Set in the given existing collection for the desired builder method to return initialized with
		 * @param existingCollection The existing list to be added to the desired large scale list
		 * @return the builder with the added existingCollection changes
		 */
		public LargeScaleListInitRequestBuilder<E> setExistingCollection(List<E> existingCollection) {
			this.existingCollection = existingCollection;
			return this;
		}

		/**
		 * Max size before persisting strategies will kick in.
		 * @param maxSizeBeforePersisting the max size
		 * @return the builder with the added max size
		 */
		public LargeScaleListInitRequestBuilder<E> setMaxSizeBeforePersisting(int maxSizeBeforePersisting) {
			this.maxSizeBeforePersisting = maxSizeBeforePersisting;
			return this;
		}

		/**
		 * Optional comparator to set-up a sorted collection.
		 * @param comparator The comparator to use.
		 * @return the builder with the added comparator.
		 */
		public LargeScaleListInitRequestBuilder<E> setComparator(Comparator<E> comparator) {
			this.comparator = comparator;
			return this;
		}

		/**
		 * Flag to force usage of a large scale collection based on persistency rather than using the default implementation
		 * for the desired abstraction.
		 * @param isForceLargeScale is force flag
		 * @return the builder with the added changes
		 */
		public LargeScaleListInitRequestBuilder<E> setIsForceLargeScale(boolean isForceLargeScale) {
			this.isForceLargeScale = isForceLargeScale;
			return this;
		}

		/**
		 * Set properties of the given request to the current builder object.
		 * @param other The request who's parameters to add to the builder
		 * @return the builder with the set changes
		 */
		public LargeScaleListInitRequestBuilder<E> setOther(LargeScaleListInitRequest<E> other){
			// A null request leaves the builder unchanged rather than failing.
			if(other != null){
				setIsForceLargeScale(other.isForceLargeScale());
				setComparator(other.getComparator());
				// The existing collection is shared by reference, not copied, so later changes to
				// it are visible through the new request.
				setExistingCollection(other.getExistingCollection());
				setMaxSizeBeforePersisting(other.getMaxSizeBeforePersisting());
			}
			return this;
		}

		public LargeScaleListInitRequest<E> build() {
			return new LargeScaleListInitRequest<>(existingCollection, maxSizeBeforePersisting, comparator, isForceLargeScale);
		}
	}

	public List<E> getExistingCollection() {
		return existingCollection;
	}

	public int getMaxSizeBeforePersisting() {
		return maxSizeBeforePersisting;
	}

	public Comparator<E> getComparator() {
		return comparator;
	}

	public boolean isForceLargeScale() {
		return isForceLargeScale;
	}


	/**
	 * Shallow clone: the copy shares the same existing collection and comparator instances.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
