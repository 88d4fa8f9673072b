/*
 * Manual checks for the MapDB-backed list, run from main or by calling the other static methods
 * directly. main builds a forced large-scale list through the collections factory, fills it with
 * "0" to "3", then runs the same iterator-removal sequence on it and on a plain ArrayList so the
 * two printouts can be compared. The remaining methods read a persisted list in read-only mode,
 * and write a list to a .ser file with Java serialization and read it back. None of them asserts
 * anything; results are only printed.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;
import zalmerio.eye.persistancy.list.LargeScaleMapDBListInitRequest;

public class MapDBTest {

    public static void main(String[] args) {
        ArrayList<Object> largeScaleList = XPLGLargeScaleCollectionsFactory.createLargeScaleList(LargeScaleMapDBListInitRequest.builder().setIsForceLargeScale(true).build());
        List<Object> normalList = new ArrayList<>(Arrays.asList("0", "1", "2", "3"));
        largeScaleList.addAll(normalList);

        checkRemove(largeScaleList);
        checkRemove(normalList);
    }

    /**
     * Two rounds of next() then remove() drop the first two elements; on a list that follows the
     * List iterator contract, "2" and "3" remain.
     */
    private static void checkRemove(List<Object> largeScaleList) {
        System.out.println("before: " + largeScaleList);
        Iterator<Object> iterator = largeScaleList.iterator();
        iterator.next();
        iterator.remove();
        iterator.next();
        iterator.remove();
        System.out.println("after:  " + largeScaleList);
    }

    public static void readOnlyXPLGLargeScaleList(String[] args) {
        String dirPath = "C:\\git\\Git_Intellij\\ZalmeRioCenterUI\\platform\\persistentCollections\\";
        String fullFilePath = dirPath + "list";
        // Opens an existing list file read-only and without a temp file, so the printout shows
        // what an earlier run stored at that path.
        ArrayList<Object> largeScaleList = XPLGLargeScaleCollectionsFactory.createLargeScaleList(LargeScaleMapDBListInitRequest.builder().
                        setFullFilePath(fullFilePath).setReadOnly(true).setIsForceLargeScale(true).setUseTempFile(false).build());
        System.out.println(largeScaleList);
    }

    public static void serializeXPLGLargeScaleList(String[] args) {
        String dirPath = "C:\\git\\Git_Intellij\\ZalmeRioCenterUI\\platform\\persistentCollections\\";
        String fullFilePath = dirPath + "list";
        // This list has no explicit request, so it uses the factory's default storage settings.
        ArrayList<Object> largeScaleList = XPLGLargeScaleCollectionsFactory.createLargeScaleList();
        largeScaleList.addAll(Arrays.asList("a", "b", "c"));
        try {
            String serFilePath = dirPath + "test.ser";
            try (FileOutputStream f = new FileOutputStream(serFilePath)) {
                ObjectOutputStream outputStream = new ObjectOutputStream(f);
                outputStream.writeObject(largeScaleList);
                outputStream.flush();
                outputStream.close();
            }
            ArrayList newList;
            //read it
            try (FileInputStream f = new FileInputStream(serFilePath)) {
                ObjectInputStream inputStream = new ObjectInputStream(f);
                newList = (ArrayList) inputStream.readObject();
            }
            System.out.println(newList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void serializeMapDBListImpl(String[] args) {
        String dirPath = "C:\\git\\Git_Intellij\\ZalmeRioCenterUI\\platform\\persistentCollections\\";
        String fullFilePath = dirPath + "list";
        LargeScaleMapDBListInitRequest.LargeScaleMapDBListInitRequestBuilder<String> builder = LargeScaleMapDBListInitRequest.builder();
        // A persisting threshold of 1 and a fixed file path make the elements go to a named file,
        // which the deserialized copy can reopen.
        LargeScaleMapDBListInitRequest<String> mapDBListInitRequest = builder.setIsForceLargeScale(true).
                setMaxSizeBeforePersisting(1).setFullFilePath(fullFilePath).setUseTempFile(false).build();

        MapDBListImpl<String> list = new MapDBListImpl<>(mapDBListInitRequest);
        list.addAll(Arrays.asList("a", "b", "c"));

        MapDBListImpl<String> newList = null;
        try {
            String serFilePath = dirPath + "test.ser";
            try (FileOutputStream f = new FileOutputStream(serFilePath)) {
                ObjectOutputStream outputStream = new ObjectOutputStream(f);
                outputStream.writeObject(list);
                outputStream.flush();
                outputStream.close();
            }
            //read it
            try (FileInputStream f = new FileInputStream(serFilePath)) {
                ObjectInputStream inputStream = new ObjectInputStream(f);
                // readObject rebuilds the list from the stored init request, so the elements
                // printed here are read from the file named in that request, not from the .ser
                // stream.
                newList = (MapDBListImpl) inputStream.readObject();
            }
            System.out.println(newList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
