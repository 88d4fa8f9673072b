package zalmerio.eye.media;

public class XFileInfo {
}
