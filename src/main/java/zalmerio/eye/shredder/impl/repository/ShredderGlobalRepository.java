/*
 * Inherits all behaviour from ShredderCommonRepository, adding no members.
 */
package zalmerio.eye.shredder.impl.repository;

public class ShredderGlobalRepository extends ShredderCommonRepository
{

}
