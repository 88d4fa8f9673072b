/*
 * Declares an abstract class with no members of its own.
 */
package zalmerio.eye.media.dfs.hdfs;

public abstract class ZalmerioHdfsPathFilter  {
}
