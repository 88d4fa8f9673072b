package zalmerio.middleware.bl.manager.administration.pojo;

import lombok.NonNull;

/**
 * Immutable pair of version type and build number; Lombok throws NullPointerException if either is
 * null.
 */
public record VersionModel(@NonNull String typeVersion, @NonNull String buildNumber) {}
