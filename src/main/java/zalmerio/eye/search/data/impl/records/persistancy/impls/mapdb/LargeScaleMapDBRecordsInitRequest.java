/*
 * Builds init requests for a MapDB-backed large-scale list of search records. The builder's
 * setEventCreatorAndComparator turns on large-scale mode and installs a FullRecordSerializer as
 * value serializer and a CompressedRecordSerializer as set serializer. Both are built from the
 * same creator and comparator, so stored values and set keys share one column layout and ordering.
 * The overridden setters only narrow the return type, so chained calls keep this builder type.
 * build passes the collected fields to the protected constructor.
 */
package zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb;

import java.util.Comparator;
import java.util.List;

import org.mapdb.Serializer;

import zalmerio.eye.persistancy.LargeScaleListInitRequest;
import zalmerio.eye.persistancy.list.LargeScaleMapDBListInitRequest;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

public class LargeScaleMapDBRecordsInitRequest<E> extends LargeScaleMapDBListInitRequest<E> {

	private static final long serialVersionUID = -9057485149179490960L;			

	/**
	 * Protected so that instances are created through the builder.
	 */
	protected LargeScaleMapDBRecordsInitRequest(List<E> existingCollection, 
			int maxSizeBeforePersisting, Comparator<E> comparator, boolean isForceLargeScale, 
			String dirPath, String fileName, String fullFilePath, 
			Serializer<E> valueSerializer, Serializer<E> setSerializer,
			Boolean useTempFile, Boolean isReadOnly) {
		super(existingCollection, maxSizeBeforePersisting, comparator, isForceLargeScale, dirPath, fileName, fullFilePath, 
				valueSerializer, setSerializer,
				useTempFile, isReadOnly);		
	}

	/**
	 * Static and generic, so the element type comes from the caller, as in
	 * LargeScaleMapDBRecordsInitRequest.<T>builder().
	 */
	public static <E> LargeScaleMapDBRecordsInitRequestBuilder<E> builder() {
		return new LargeScaleMapDBRecordsInitRequestBuilder<E>();
	}

	public static class LargeScaleMapDBRecordsInitRequestBuilder<E> 
		extends LargeScaleMapDBListInitRequest.LargeScaleMapDBListInitRequestBuilder<E>	{		
		
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setEventCreatorAndComparator(
				LargeScaleRecordCreator<SearchDataModelRecordEvent> eventCreator, 
				Comparator<Object> comparator) {
			// Records are always persisted in large-scale mode once this creator and comparator
			// are set.
			setIsForceLargeScale(true);
			FullRecordSerializer valueSerializer = new FullRecordSerializer(eventCreator, comparator);
			// Both serializers pass setCompressedData on to the same eventCreator, so this call
			// and the one below set the flag on that single creator.
			valueSerializer.setCompressedData(true);
			// The serializer handles Object, so it is cast through raw Serializer to fit
			// Serializer<E>; the cast is unchecked.
			setValueSerializer((Serializer<E>) (Serializer) valueSerializer);
			// Built from the same creator and comparator as the value serializer, so set keys
			// flatten the same columns the comparator reads.
			CompressedRecordSerializer setSerializer = new CompressedRecordSerializer(eventCreator, comparator);
			setSerializer.setCompressedData(true);			
			setSetSerializer((Serializer<E>) (Serializer) setSerializer);
			return this;
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setDirPath(String dirPath) {
			// Each override calls the parent setter and casts the result back, so chained calls
			// such as setDirPath(...).setFileName(...) keep this builder type.
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setDirPath(dirPath);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setFileName(String fileName) {
			
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setFileName(fileName);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setFullFilePath(String fullFilePath) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setFullFilePath(fullFilePath);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setValueSerializer(Serializer<E> valueSerializer) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setValueSerializer(valueSerializer);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setSetSerializer(Serializer<E> setSerializer) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setSetSerializer(setSerializer);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setUseTempFile(Boolean useTempFile) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setUseTempFile(useTempFile);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setOther(LargeScaleListInitRequest<E> other) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setOther(other);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setExistingCollection(List<E> existingCollection) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setExistingCollection(existingCollection);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setMaxSizeBeforePersisting(int maxSizeBeforePersisting) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setMaxSizeBeforePersisting(maxSizeBeforePersisting);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setComparator(Comparator<E> comparator) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setComparator(comparator);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequestBuilder<E> setIsForceLargeScale(boolean isForceLargeScale) {
			return (LargeScaleMapDBRecordsInitRequestBuilder<E>) super.setIsForceLargeScale(isForceLargeScale);
		}

		@Override
		public LargeScaleMapDBRecordsInitRequest<E> build() {
			// Arguments follow the constructor's parameter order, and the serializers come from
			// setEventCreatorAndComparator or the explicit setters.
			return new LargeScaleMapDBRecordsInitRequest<E>(
					existingCollection, maxSizeBeforePersisting, comparator, 
					isForceLargeScale, dirPath, fileName, fullFilePath,
					valueSerializer, setSerializer,
					useTempFile, isReadOnly);
		}		
		
	}
		
}
