package zalmerio.middleware.bl.commons.core;

public class BERequest {
}
