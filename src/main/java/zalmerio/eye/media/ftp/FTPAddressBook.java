/*
 * Declares an empty class with no fields or methods.
 */
package zalmerio.eye.media.ftp;

public class FTPAddressBook {
}
