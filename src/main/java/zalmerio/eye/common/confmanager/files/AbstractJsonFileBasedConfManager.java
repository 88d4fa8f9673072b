/*
 * Loads each object by parsing its file with JSONUtil into the configured class, and asks the file
 * handlers to persist as JSON. The constructor stores the request and runs init at once, so all
 * objects are loaded during construction, and the first public call does not run init again.
 * Subclasses only supply the id of a loaded object. The main method runs a small sample manager
 * over one directory: it reads id 1, adds an entry to its map, writes it back and persists.
 */
package zalmerio.eye.common.confmanager.files;

import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import zalmerio.eye.cache.persistence.PersistenceType;
import zalmerio.eye.common.confmanager.LoadObjectRequest;
import zalmerio.eye.util.JSONUtil;

public abstract class AbstractJsonFileBasedConfManager<O> extends AbstractFileBasedConfManager<O> {

  protected AbstractJsonFileBasedConfManager(InitFileConfManagerRequest<O> request) {
    setInitRequest(request);
    init();
  }

  @Override
  protected O loadObj(LoadObjectRequest<String> request) {
    // Any read or parse failure returns null, and getIdFromKeyAndObject then receives a null
    // object.
    try {
      return JSONUtil.readFromFile(getClazz(), request.getKey());
    } catch (Exception e) {
    }

    return null;
  }

  @Override
  protected PersistenceType getPersistenceType() {
    return PersistenceType.JSON;
  }

  @Override
  protected String getFileType() {
    // Fixed here, so the file type given in the request has no effect in this subclass.
    return ".json";
  }

  public static void main(String[] args) {
    test();
    System.out.println();
  }

  private static class MyJsonConfHandler
      extends
        AbstractJsonFileBasedConfManager<MyJson> {

    public MyJsonConfHandler(InitFileConfManagerRequest<MyJson> request) {
      super(request);
    }

    @Override
    protected String getIdFromKeyAndObject(String key, MyJson t) {
      // The id is taken from the JSON content, not from the file name, so the two need not match.
      return t.getId();
    }
  }

  private static void test() {
    // No init argument is given, one conf lists one directory, and the class is MyJson.
    InitFileConfManagerRequest<MyJson> fileRequest =
        new InitFileConfManagerRequest<>(null,
            List.of(FilesHandlerConf.builder().dirPathTemplates(
                List.of("C:\\Users\\sampleuser\\Desktop\\junk\\cacheHandler\\system")).build()),
            MyJson.class);
    MyJsonConfHandler confManager = new MyJsonConfHandler(fileRequest);

    String id = "1";
    MyJson myJson = confManager.getObjectById(id);
    myJson.getMap().put("k2", "v2");
    confManager.setObject(id, myJson);
    MyJson myJson2 = confManager.getObjectById(id);

    confManager.persist();

    System.out.println();
    System.exit(0);
  }

  @Getter
  @Setter
  private static class MyJson {
    protected String id;
    protected HashMap<String, String> map;

  }

}
