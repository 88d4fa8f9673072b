/*
 * Holds the options for a cache retrieval, here only whether a forced reload is wanted. Policies
 * are made only by the nested builder, which passes its flag to the private constructor.
 * FORCE_RELOAD is a shared, prebuilt policy with the flag set.
 */
package zalmerio.eye.cache.policies;

public class RetrievePolicy {
  public static RetrievePolicy FORCE_RELOAD = RetrievePolicyBuilder.builder().setIsForceReload(true).build();

  protected boolean isForceReload = false;

  private RetrievePolicy(boolean isForceReload) {
    this.isForceReload = isForceReload;
  }

  public boolean isForceReload() {
    return isForceReload;
  }

  public static class RetrievePolicyBuilder {

    private boolean isForceReload;

    public static RetrievePolicyBuilder builder() {
      return new RetrievePolicyBuilder();
    }

    public RetrievePolicyBuilder setIsForceReload(boolean isForce) {
      this.isForceReload = isForce;
      return this;
    }

    /**
     * Each call makes a new policy from the flag's current value, which is false if it was never
     * set.
     */
    public RetrievePolicy build() {
      return new RetrievePolicy(isForceReload);
    }
  }

}
