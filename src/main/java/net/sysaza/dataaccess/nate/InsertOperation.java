package net.sysaza.dataaccess.nate;

/**
 * Insert operation whose restricted-field handling can be chosen by the caller.
 */
public interface InsertOperation extends MutationOperation
{
   /**
    * Sets whether restricted fields are preserved for the inserted record.
    */
   void preserveRestrictedFields(boolean preserveRestricted);
}
