package zalmerio.eye.media.security.account.pojo.enums.limittype;

/**
 * Implemented by types that can report which LimitType they belong to.
 */
public interface LimitTypeConvertible {
    public LimitType getLimitType();
}
