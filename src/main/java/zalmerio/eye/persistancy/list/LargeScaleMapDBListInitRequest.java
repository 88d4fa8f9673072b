/*
 * Carries the settings for building a list that can spill its contents to a MapDB-backed file: the
 * base size, comparator and force options plus a directory, file name or full path, value and set
 * serializers, a temp-file flag and a read-only flag. Callers get a builder from builder(), chain
 * setters (the base ones are re-declared so chaining keeps the MapDB type), and call build(),
 * which copies every builder field into a new request. setOther copies an existing request into
 * the builder, but not its serializers.
 */
package zalmerio.eye.persistancy.list;

import java.util.Comparator;
import java.util.List;

import org.mapdb.Serializer;

import zalmerio.eye.persistancy.LargeScaleListInitRequest;

public class LargeScaleMapDBListInitRequest<E> extends LargeScaleListInitRequest<E> {

    private static final long serialVersionUID = -3157835117814306504L;

    protected String dirPath;
    protected String fileName;
    protected String fullFilePath;
    /**
     * Both serializers are transient, so Java serialization drops them and a deserialized request
     * has them null until they are supplied again.
     */
    protected transient Serializer<E> valueSerializer;
    protected transient Serializer<E> setSerializer;
    protected Boolean useTempFile;
    protected Boolean isReadOnly;

    protected LargeScaleMapDBListInitRequest(List<E> existingCollection, int maxSizeBeforePersisting, Comparator<E> comparator, boolean isForceLargeScale, String dirPath,
                                             String fileName, String fullFilePath, Serializer<E> valueSerializer, Serializer<E> setSerializer, Boolean useTempFile, Boolean isReadOnly) {
        super(existingCollection, maxSizeBeforePersisting, comparator, isForceLargeScale);
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.fullFilePath = fullFilePath;
        this.valueSerializer = valueSerializer;
        this.setSerializer = setSerializer;
        this.useTempFile = useTempFile;
        this.isReadOnly = isReadOnly;
    }

    public static <E> LargeScaleMapDBListInitRequestBuilder<E> builder() {
        return new LargeScaleMapDBListInitRequestBuilder<>();
    }

    public static class LargeScaleMapDBListInitRequestBuilder<E> extends LargeScaleListInitRequestBuilder<E> {
        protected String dirPath = null;
        protected String fileName = null;
        protected String fullFilePath = null;
        protected Serializer<E> valueSerializer = null;
        protected Serializer<E> setSerializer = null;
        /**
         * Unless overridden, a built request uses a temp file and is writable.
         */
        protected Boolean useTempFile = true;
        protected Boolean isReadOnly = false;

        public LargeScaleMapDBListInitRequestBuilder<E> setDirPath(String dirPath) {
            this.dirPath = dirPath;
            return this;
        }

        public LargeScaleMapDBListInitRequestBuilder<E> setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public LargeScaleMapDBListInitRequestBuilder<E> setFullFilePath(String fullFilePath) {
            this.fullFilePath = fullFilePath;
            return this;
        }

        public LargeScaleMapDBListInitRequestBuilder<E> setValueSerializer(Serializer<E> valueSerializer) {
            this.valueSerializer = valueSerializer;
            return this;
        }

        public LargeScaleMapDBListInitRequestBuilder<E> setSetSerializer(Serializer<E> setSerializer) {
            this.setSerializer = setSerializer;
            return this;
        }

        public LargeScaleMapDBListInitRequestBuilder<E> setUseTempFile(Boolean useTempFile) {
            this.useTempFile = useTempFile;
            return this;
        }

        public LargeScaleMapDBListInitRequestBuilder<E> setReadOnly(Boolean readOnly) {
            isReadOnly = readOnly;
            return this;
        }

        /**
         * Copies the base fields through super, then the paths and the two flags when other is a
         * MapDB request. The serializers are not copied, so a request rebuilt this way needs
         * setValueSerializer and setSetSerializer called again.
         */
        @Override
        public LargeScaleMapDBListInitRequestBuilder<E> setOther(LargeScaleListInitRequest<E> other) {
            super.setOther(other);
            if (other != null && other instanceof LargeScaleMapDBListInitRequest) {
                LargeScaleMapDBListInitRequest<E> largeScaleMapDBListInitRequest = (LargeScaleMapDBListInitRequest<E>) other;
                setDirPath(largeScaleMapDBListInitRequest.getDirPath());
                setFileName(largeScaleMapDBListInitRequest.getFileName());
                setFullFilePath(largeScaleMapDBListInitRequest.getFullFilePath());
                setUseTempFile(largeScaleMapDBListInitRequest.getUseTempFile());
                setReadOnly(largeScaleMapDBListInitRequest.getReadOnly());
            }
            return this;
        }

        /**
         * Each re-declared base setter casts the base result to this builder type so a chain such
         * as setComparator(...).setDirPath(...) still compiles.
         */
        @Override
        public LargeScaleMapDBListInitRequestBuilder<E> setExistingCollection(List<E> existingCollection) {
            return (LargeScaleMapDBListInitRequestBuilder<E>) super.setExistingCollection(existingCollection);
        }

        @Override
        public LargeScaleMapDBListInitRequestBuilder<E> setMaxSizeBeforePersisting(int maxSizeBeforePersisting) {
            return (LargeScaleMapDBListInitRequestBuilder<E>) super.setMaxSizeBeforePersisting(maxSizeBeforePersisting);
        }

        @Override
        public LargeScaleMapDBListInitRequestBuilder<E> setComparator(Comparator<E> comparator) {
            return (LargeScaleMapDBListInitRequestBuilder<E>) super.setComparator(comparator);
        }

        @Override
        public LargeScaleMapDBListInitRequestBuilder<E> setIsForceLargeScale(boolean isForceLargeScale) {
            return (LargeScaleMapDBListInitRequestBuilder<E>) super.setIsForceLargeScale(isForceLargeScale);
        }

        /**
         * Values are read at build time, so later setter calls on the builder do not change a
         * request that was already built.
         */
        @Override
        public LargeScaleMapDBListInitRequest<E> build() {
            return new LargeScaleMapDBListInitRequest<>(existingCollection, maxSizeBeforePersisting, comparator, isForceLargeScale, dirPath, fileName, fullFilePath, valueSerializer, setSerializer, useTempFile, isReadOnly);
        }
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFullFilePath() {
        return fullFilePath;
    }

    /**
     * The full path is the only field with a setter on the built request, so it can be filled in
     * after building.
     */
    public void setFullFilePath(String fullFilePath) {
        this.fullFilePath = fullFilePath;
    }

    public Boolean getUseTempFile() { return useTempFile; }

    public Boolean getReadOnly() { return isReadOnly; }

    public Serializer<E> getValueSerializer() { return valueSerializer; }

    public Serializer<E> getSetSerializer() { return setSerializer; }

    /**
     * A shallow copy made by Object.clone: paths, flags, both serializers and the base fields'
     * references are shared with the original, transient fields included.
     */
    @Override
    public LargeScaleMapDBListInitRequest<E> clone() {
        try { return (LargeScaleMapDBListInitRequest) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(); }
    }
}
