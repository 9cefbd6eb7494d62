/*
 * Declares NwSearch as a public class with no fields, constructors or methods.
 */
package net.sysaza.dataaccess;

public class NwSearch {

}
