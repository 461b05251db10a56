/*
 * Declares a package-private class with no members.
 */
package teltabex.applib.api;

class ApiPlaceholder {

}
