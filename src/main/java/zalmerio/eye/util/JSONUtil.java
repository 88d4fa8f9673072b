/*
 * Static JSON helpers built on Jackson, with json-simple used for merging, generic parsing and
 * streamed object reading. Most work goes through two shared mappers: a default one and an
 * indenting one for pretty output. The default mapper ignores unknown properties unless the system
 * property FAIL_ON_UNKNOWN_PROPERTIES is "true", and it falls back to the declared type when a
 * type id is missing. File readers choose a decrypting or a plain stream based on
 * ZalmerioUtil.isFileEncrypted. Most methods log and return null or false on failure instead of
 * throwing, so callers must check results.
 */
package zalmerio.eye.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONUtil
{
    private static final Logger log = Logger.getLogger(JSONUtil.class);
    /**
     * Matches names ending in ".json", case-sensitively.
     */
    public static final FilenameFilter JSON_FILE_FILTER = (dir, name) -> name.endsWith(".json");

	/**
	 * Shared across threads; the static block below configures it once at class load, before any
	 * method can use it.
	 */
	private static final ObjectMapper defaultObjectMapper = new ObjectMapper();
	/**
	 * Gets none of the static block's settings, so it keeps Jackson's default of failing on
	 * unknown properties and has no problem handler; it matters mainly for writing.
	 */
	private static final ObjectMapper prettyPrintObjectMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
	static {
		// Only the exact string "true" turns failing on; an absent or any other value lets unknown
		// properties be skipped.
		defaultObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, System.getProperty("FAIL_ON_UNKNOWN_PROPERTIES", "false").equals("true"));
		defaultObjectMapper.addHandler(new CustomDeserializationProblemHandler());
	}

	public static class CustomDeserializationProblemHandler extends DeserializationProblemHandler {
		@Override
		public Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass, JsonParser p, String msg) throws IOException {
			return super.handleMissingInstantiator(ctxt, instClass, p, msg);
		}

		@Override
		public JavaType handleMissingTypeId(DeserializationContext ctxt, JavaType baseType, TypeIdResolver idResolver, String failureMsg)
				throws IOException
		{
			// When polymorphic JSON lacks its type id, it is read as the declared base type
			// instead of failing; without a base type, Jackson's default handling applies.
			if (baseType != null) {
				return baseType;
			}
			return super.handleMissingTypeId(ctxt, baseType, idResolver, failureMsg);
		}
	}

	/**
	 * Returns null on any failure, and the whole input text is written to the log.
	 */
	public static <T> T parseJSONFromString(Class<T> c, String jsonAsString) {
		T ret = null;
		try {
			ret = defaultObjectMapper.readValue(jsonAsString, c);
		} catch (Throwable t) {
			log.error("unable to parse JSON : " + jsonAsString, t);
		}

		return ret;
	}

	/**
	 * The decision to decrypt comes from inspecting the file itself.
	 */
	public static <T> T parseJSON(Class<T> c, String pathToFile) {
		boolean dec = ZalmerioUtil.isFileEncrypted(pathToFile);
		return parseJSON(c, pathToFile, dec);
	}

	public static <T> T parseJSON(Class<T> c, String pathToFile, boolean dec)
    {
        T result = null;

		InputStream fi= null;
		try
        {
            if (dec)
            {
                fi = ZalmerioUtil.getEncryptedInputStream(pathToFile, dec);
            }
            else {
                fi = new FileInputStream(pathToFile);
				// Only the unencrypted path passes the raw stream through
				// FileUtil.createFileInputStream, whose result replaces it.
				fi = FileUtil.createFileInputStream(fi);
			}
            // The inner parseJSON closes the stream itself; the finally block closes it a second
            // time and logs anything that throws.
            result = parseJSON(fi, c, pathToFile);
        }
        catch (Throwable t)
        {
                log.error("unable to parse JSON : " + pathToFile, t);
        } finally
        {
            try
            {
                if (fi != null)
                {
                    fi.close();
                }
            }
            catch (Throwable t)
            {
                log.error("unable to close file input", t);
            }
        }
        return result;
    }

	public static <T> T parseJSON(InputStream fi, Class<T> c) {
    	return parseJSON(fi, c, null);
	}

	/**
	 * Always closes the stream it is given, so callers must not reuse it. source only enriches the
	 * log message.
	 */
	public static <T> T parseJSON(InputStream fi, Class<T> c, String source) {
		T result = null;

		try {
			result = defaultObjectMapper.readValue(fi, c);
		} catch (Throwable t) {
			log.error("unable to parse JSON to class : " + c + (source == null ? "" : " from source " + source), t);
		} finally {
			try {
				fi.close();
			} catch (Throwable t) {
				log.error("unable to close fi connection", t);
			}
		}
		return result;
	}

	/**
	 * Defaults along this chain: no ".json" suffix, pretty printing on, and no parent folder
	 * creation.
	 */
	public static boolean writeObjectToJsonFile(Object obj, String path)
	{
		return writeObjectToJsonFile(obj, path, false);
	}

    public static boolean writeObjectToJsonFile(Object obj, String path, boolean addFileType) {
        return writeObjectToJsonFile(obj, path, addFileType, true);
    }

    public static boolean writeObjectToJsonFile(Object obj, String path, boolean addFileType, boolean shouldPrettyPrint) {
        return writeObjectToJsonFile(obj, path, addFileType, shouldPrettyPrint, false);
    }

    public static boolean writeObjectToJsonFile(Object obj, String path, boolean addFileType, boolean shouldPrettyPrint, boolean shouldCreateIfNotExists)
	{
		ObjectMapper objectMapper = defaultObjectMapper;
        if(shouldPrettyPrint)
			objectMapper = prettyPrintObjectMapper;


        return writeObjectToJsonFile0(obj, path, addFileType, shouldCreateIfNotExists, objectMapper);
	}
    /**
     * A null mapper falls back to the compact default mapper.
     */
    public static boolean writeObjectToJsonFile(Object obj, String path, boolean addFileType, boolean shouldCreateIfNotExists, ObjectMapper objectMapper) {
        if(objectMapper == null)
            objectMapper = defaultObjectMapper;


        return  writeObjectToJsonFile0(obj, path, addFileType, shouldCreateIfNotExists, objectMapper);
    }

    private static boolean writeObjectToJsonFile0(Object obj, String path, boolean addFileType, boolean shouldCreateIfNotExists, ObjectMapper objectMapper) {
        // The suffix is appended unconditionally, so "a.json" becomes "a.json.json".
        if(addFileType)
            path += ".json";

        try {
            File file = new File(path);

            try {
                if (shouldCreateIfNotExists) {
                    // A bare file name has no parent; the resulting exception is swallowed here,
                    // and the write still goes ahead.
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists())
                        parentFile.mkdirs();
                }
            } catch (Exception e) {
            }

            // Creates or overwrites the file. Any failure, including a missing parent folder, is
            // logged and reported as false.
            objectMapper.writeValue(file, obj);
        } catch (Throwable t) {
            log.error("could not write object to json file", t);
            return false;
        }

        return true;
    }

    public static <T> T clone(Object obj, Class<T> clazz) {
    	return clone(obj, clazz, defaultObjectMapper);
	}

	/**
	 * Deep copy by JSON round trip, so only properties the mapper writes and reads survive. clazz
	 * may differ from obj's class when the two share field names.
	 */
	public static <T> T clone(Object obj, Class<T> clazz, ObjectMapper objectMapper) {
		T result = null;

		try {
			if(objectMapper == null){
				objectMapper = defaultObjectMapper;
			}
			String objAsStr = objectMapper.writeValueAsString(obj);
			result = objectMapper.readValue(objAsStr, clazz);
		} catch (Exception e) {
			log.error("Could not clone object of class " + clazz, e);
			result = null;
		}

		return result;
	}

	public static <T> T mergeTwoObjects(Class<T> clazz, Object base, Object newObj) {
		return mergeTwoObjects(null, null, clazz, base, newObj);
	}
	public static <T> T mergeTwoObjects(ObjectMapper mapper, JSONParser parser, Class<T> clazz, Object base, Object newObj) {
		return mergeTwoObjects(mapper, parser, clazz, base, newObj, true, true);
	}

    /**
     * Both objects are serialized with the given mapper, or a fresh plain ObjectMapper with
     * Jackson defaults, then parsed into json-simple objects. ZalmerioUtil.mergeJson merges them,
     * the two flags controlling how null values on either side are treated. The result is read
     * back from baseAsObj, so the merge must write into the base object. Inputs that serialize to
     * something other than a JSON object, such as a list, raise ClassCastException, which this
     * catch does not cover.
     */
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

            JSONObject baseAsObj = (JSONObject) parser.parse(baseAsStr);
            JSONObject newAsObj = (JSONObject) parser.parse(newAsStr);

            ZalmerioUtil.mergeJson(ZalmerioUtil.MergeJsonRequest.controlNulls(baseAsObj, newAsObj, ignoreBaseObjNullValues, ignoreNewObjNullValues));
            merged = clazz.cast(mapper.readValue(baseAsObj.toJSONString(), clazz));
        } catch (ParseException | IOException e) {
            log.error(String.format("Could not merge two json objects. Base obj class = %s, New obj class = %s, passed clazz = %s",
                    baseObj.getClass(), newObj.getClass(), clazz), e);
            merged = null;
        }

        return merged;
    }

    /**
     * Returns whatever json-simple builds for the text (JSONObject, JSONArray, String, Long,
     * Double, Boolean or null), and null on a parse error, which is logged without the stack
     * trace.
     */
    public static Object objectify(String jsonStr){
        Object jsonObj = null;

        try {
            JSONParser parser = new JSONParser();

            jsonObj = parser.parse(jsonStr);
        } catch (Exception e) {
            log.error("Failed to objectify jsonStr = "+jsonStr);
            jsonObj = null;
        }

        return jsonObj;
    }

	/**
	 * Returns a Jackson tree; failures are logged without the stack trace and give null.
	 */
	public static JsonNode objectifyFromPath(String path){
		try {
			return defaultObjectMapper.readTree(new File(path));
		}
		catch (Exception e) {
			log.error("Failed to objectify from path = "+path);
			return null;
		}
	}

    public static String stringify(Object obj){
        return stringify(obj, false);
    }

	/**
	 * Returns null instead of throwing when the object cannot be serialized.
	 */
	public static String stringify(Object obj, boolean shouldPrettyPrint) {
		ObjectMapper objectMapper = defaultObjectMapper;
		if (shouldPrettyPrint) {
			objectMapper = prettyPrintObjectMapper;
		}

		try {
			return objectMapper.writeValueAsString(obj);
		} catch (Throwable t) {
			log.error("could not stringify obj " + obj, t);
			return null;
		}
	}

    /**
     * Reads with the platform default charset. A top-level value that is not an object fails the
     * cast and is logged and returned as null like a parse error. The stream is closed in every
     * case.
     */
    public static JSONObject parseJsonObject(InputStream stream, String source) {
        try {
            JSONParser parser = new JSONParser();
            return (JSONObject) parser.parse(new InputStreamReader(stream));
        } catch (Throwable t) {
            log.error("could not parse json object from " + source, t);
            return null;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static ObjectNode replaceValues(ObjectNode originalNode, Object... keysAndValues) {
    	return replaceValues(originalNode, true, keysAndValues);
	}

    /**
     * Textual values have each key replaced by its paired value, pair by pair in array order. For
     * example, ("{user}", "admin") turns "hi {user}" into "hi admin". Replacements run in
     * sequence, so a later key can match text put in by an earlier value, and a trailing key
     * without a value is ignored. Nested objects recurse without copying again, since the
     * top-level copy is already deep. Arrays and other values are left as they are.
     */
    public static ObjectNode replaceValues(ObjectNode originalNode, boolean shouldClone, Object... keysAndValues) {
    	if(originalNode == null || ArrayUtils.isEmpty(keysAndValues)){
			return originalNode;
		}
        ObjectNode node = shouldClone ? originalNode.deepCopy() : originalNode;
        // Only existing keys are written back, so the field map keeps its size while it is
        // iterated.
        node.fields().forEachRemaining((entry) -> {
            JsonNode value = entry.getValue();
            if(value.isTextual()){
                String updatedValue = value.asText();
                // Steps by two so that i is always a key and i+1 its replacement.
                for(int i = 0; i < keysAndValues.length; ++i, ++i){
                    if(i+1 < keysAndValues.length) {
                        updatedValue = updatedValue.replace(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
                    }
                }
                node.put(entry.getKey(), updatedValue);

			}
            else if(value.isObject()){
				node.set(entry.getKey(), replaceValues((ObjectNode) value, false, keysAndValues));
			}
        });

        return node;
    }

	public static <T> T readFromFile(JavaType javaType, String path) {
    	return readFromFile(javaType, path, defaultObjectMapper);
	}

	public static <T> T readFromFile(JavaType javaType, String path, ObjectMapper mapper) {
		try {
			String str = FileUtil.readFromFile(path);
			return mapper.readValue(str, javaType);
		}
		catch (Exception e) {
			log.error("Could not parse json from path = " + path);
			return null;
		}
	}

	public static <T> T readFromFile(Class<T> clazz, String path) {
		return readFromFile(clazz, path, defaultObjectMapper);
	}

	/**
	 * Reads the whole file into a string through FileUtil and then parses it; any failure is
	 * logged without the stack trace and gives null. The user env cache uses this as its loader.
	 */
	public static <T> T readFromFile(Class<T> clazz, String path, ObjectMapper mapper) {
		try {
			String str = FileUtil.readFromFile(path);
			return mapper.readValue(str, clazz);
		}
		catch (Exception e) {
			log.error("Could not parse json from path = " + path);
			return null;
		}
	}

	/**
	 * Defaults: no ".json" suffix, compact output, and parent folder creation on.
	 */
	public static boolean writeToFile(Object obj, String path) {
		return writeToFile(obj, path, false, false, true);
	}

	/**
	 * A null mapper throws inside the try and is reported as false, like any other write failure.
	 */
	public static boolean writeToFile(Object obj, String path, boolean addFileType, ObjectMapper mapper, boolean shouldCreateIfNotExists) {
		try {
			if(addFileType){
				path = path + ".json";
			}

			FileUtil.writeToFile(path, mapper.writeValueAsString(obj), true, shouldCreateIfNotExists);
			return true;
		}
		catch (Exception e) {
			log.error("Could not write json to path " + path);
			return false;
		}
	}

	public static boolean writeToFile(Object obj, String path, boolean addFileType, boolean shouldPrettyPrint, boolean shouldCreateIfNotExists) {
		ObjectMapper mapper = defaultObjectMapper;
		if (shouldPrettyPrint) {
			mapper = prettyPrintObjectMapper;
		}
		return writeToFile(obj, path, addFileType, mapper, shouldCreateIfNotExists);
	}

    /**
     * Unlike parseJSON, this skips the FileUtil stream wrapping and builds a plain ObjectMapper on
     * every call, so the default mapper's unknown-property and type-id settings do not apply.
     */
    public static final Object parseJSONWithMapper(Class c, String pathToFile) {
        boolean dec = ZalmerioUtil.isFileEncrypted(pathToFile);
        return parseJSONWithMapper(c, pathToFile, dec);
    }

    /**
     * The sample instance is used only for its runtime class. The result is null if parsing failed
     * or produced an object of another type.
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
     * A new plain ObjectMapper is built on every call, and the stream is always closed afterwards.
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
}
