package zalmerio.middleware.bl.commons;

public interface ModelPermissionsSupport {
    ModelPermissions getPermissions();
}
