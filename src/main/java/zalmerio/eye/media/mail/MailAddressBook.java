/*
 * An empty class with no fields or methods.
 */
package zalmerio.eye.media.mail;

public class MailAddressBook
{
}
