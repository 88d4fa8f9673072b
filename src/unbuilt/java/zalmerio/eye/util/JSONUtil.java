/*
 * Reads, writes, copies and merges objects through JSON, using Jackson's ObjectMapper and
 * json-simple's parser. Reading a file uses either a plain or a decrypting stream, chosen by
 * ZalmerioUtil's encryption check. Most methods catch their own failures, log them and return null
 * or false instead of throwing. Clone and merge round-trip objects through JSON text, so only what
 * Jackson serializes and reads back survives.
 */
package zalmerio.eye.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONUtil {
    private static final Logger log = Logger.getLogger(JSONUtil.class);

    /**
     * Matches names ending in ".json", case-sensitively, and ignores the directory.
     */
    public static final FilenameFilter JSON_FILE_FILTER = (dir, name) -> name.endsWith(".json");

    public static final Object parseJSONWithMapper(Class c, String pathToFile) {
        // Whether to decrypt is decided by inspecting the file itself.
        boolean dec = ZalmerioUtil.isFileEncrypted(pathToFile);
        return parseJSONWithMapper(c, pathToFile, dec);
    }

    /**
     * Only the runtime class of c is used, as the target type. Null from a failed parse fails
     * isInstance, so the method returns null.
     */
    public static <T> T parseJSONWithMapper(T c, String pathToFile) {
        boolean dec = ZalmerioUtil.isFileEncrypted(pathToFile);
        Object t = parseJSONWithMapper(c.getClass(), pathToFile, dec);
        if (c.getClass().isInstance(t)) {
            return (T)t;
        } else {
            return null;
        }
    }

    public static final Object parseJSONWithMapper(Class c, String pathToFile, boolean dec) {
        Object result = null;
        InputStream fi = null;

        try {
            if (dec) {
                fi = ZalmerioUtil.getEncryptedInputStream(pathToFile, dec);
            } else {
                fi = new FileInputStream(pathToFile);
            }
            // The stream overload closes fi in its own finally, so the close below runs a second
            // time after parsing.
            result = parseJSONWithMapper(fi, c);
        } catch (Throwable t) {
            log.error("unable to parse JSON : " + pathToFile, t);
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (Throwable t) {
                log.error("unable to close file input", t);
            }

        }

        return result;
    }

    /**
     * Closes the given stream whether or not parsing succeeds, so the caller cannot use it
     * afterwards.
     */
    public static Object parseJSONWithMapper(InputStream fi, Class c) {
        Object result = null;
        ObjectMapper mapper = new ObjectMapper();

        try {
            result = mapper.readValue(fi, c);
        } catch (Throwable t) {
            log.error("unable to parse JSON to class : " + c, t);
        } finally {
            try {
                fi.close();
            } catch (Throwable t) {
                log.error("unable to close fi connection", t);
            }

        }

        return result;
    }

    public static boolean writeObjectToJsonFile(Object obj, String path) {
        return writeObjectToJsonFile(obj, path, false);
    }

    public static boolean writeObjectToJsonFile(Object obj, String path, boolean addFileType) {
        return writeObjectToJsonFile(obj, path, addFileType, true);
    }

    /**
     * The shorter overloads default addFileType to false and shouldPrettyPrint to true.
     */
    public static boolean writeObjectToJsonFile(Object obj, String path, boolean addFileType, boolean shouldPrettyPrint) {
        ObjectMapper objectMapper = new ObjectMapper();
        if (shouldPrettyPrint) {
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        }

        if (addFileType) {
            // Appends ".json" without checking the existing name, so "out.json" becomes
            // "out.json.json".
            path = path + ".json";
        }

        try {
            File file = new File(path);
            objectMapper.writeValue(file, obj);
            // Returns true only when Jackson wrote the file without throwing; an existing file is
            // overwritten.
            return true;
        } catch (Throwable t) {
            log.error("could not write object to json file", t);
            return false;
        }
    }

    public static <T> T clone(Object obj, Class<T> clazz) {
        return clone(obj, clazz, new ObjectMapper());
    }

    /**
     * Makes a copy by writing obj to a string and reading it back as clazz, which may differ from
     * obj's class. A null mapper is replaced with a default one; any failure returns null.
     */
    public static <T> T clone(Object obj, Class<T> clazz, ObjectMapper objectMapper) {
        T result = null;

        try {
            if (objectMapper == null) {
                objectMapper = new ObjectMapper();
            }

            String objAsStr = objectMapper.writeValueAsString(obj);
            result = clazz.cast(objectMapper.readValue(objAsStr, clazz));
        } catch (Exception e) {
            log.error("Could not clone object of class " + clazz, e);
            result = null;
        }

        return result;
    }

    public static <T> T mergeTwoObjects(Class<T> clazz, Object base, Object newObj) {
        return mergeTwoObjects((ObjectMapper)null, (JSONParser)null, clazz, base, newObj);
    }

    public static <T> T mergeTwoObjects(ObjectMapper mapper, JSONParser parser, Class<T> clazz, Object base, Object newObj) {
        // Both null-ignoring flags default to true.
        return mergeTwoObjects(mapper, parser, clazz, base, newObj, true, true);
    }

    public static <T> T mergeTwoObjects(ObjectMapper mapper, JSONParser parser, Class<T> clazz, Object baseObj, Object newObj, boolean ignoreBaseObjNullValues, boolean ignoreNewObjNullValues) {
        T merged = null;
        if (mapper == null) {
            mapper = new ObjectMapper();
        }

        if (parser == null) {
            parser = new JSONParser();
        }

        try {
            String baseAsStr = mapper.writeValueAsString(baseObj);
            String newAsStr = mapper.writeValueAsString(newObj);
            // Both objects must serialize to JSON objects. An array or scalar fails this cast with
            // a ClassCastException, which the catch below does not handle.
            JSONObject baseAsObj = (JSONObject)parser.parse(baseAsStr);
            JSONObject newAsObj = (JSONObject)parser.parse(newAsStr);
            // merges newAsObj into baseAsObj in place
            ZalmerioUtil.mergeJson(ZalmerioUtil.MergeJsonRequest.controlNulls(baseAsObj, newAsObj, ignoreBaseObjNullValues, ignoreNewObjNullValues));
            // Reads back the base object after the merge has changed it in place.
            merged = clazz.cast(mapper.readValue(baseAsObj.toJSONString(), clazz));
        } catch (ParseException | IOException e) {
            e.printStackTrace();
            log.error(String.format("Could not merge two json objects. Base obj class = %s, New obj class = %s, passed clazz = %s", baseObj.getClass(), newObj.getClass(), clazz), e);
            merged = null;
        }

        return merged;
    }

    /**
     * Returns whatever json-simple's parser produces for the text, or null on failure. The log
     * line includes the input but not the exception.
     */
    public static Object objectify(String jsonStr) {
        Object jsonObj = null;

        try {
            JSONParser parser = new JSONParser();
            jsonObj = parser.parse(jsonStr);
        } catch (Exception e) {
            log.error("Failed to objectify jsonStr = " + jsonStr);
            jsonObj = null;
        }

        return jsonObj;
    }

    public static String stringify(Object obj, boolean shouldPrettyPrint) {
        ObjectMapper objectMapper = new ObjectMapper();
        if (shouldPrettyPrint) {
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        }

        try {
            return objectMapper.writeValueAsString(obj);
        } catch (Throwable t) {
            log.error("could not stringify obj " + obj, t);
            // Any failure to serialize is logged and returns null.
            return null;
        }
    }
}
