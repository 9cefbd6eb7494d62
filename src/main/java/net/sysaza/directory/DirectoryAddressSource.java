package net.sysaza.directory;

/**
 * Where a message rule takes a directory contact's address from: the primary email, or the email of
 * a given type in the contact's list of emails.
 */
public enum DirectoryAddressSource {
    PrimaryEmail,
    /**
     * Emails needs an email type to pick the entry.
     */
    Emails
}
