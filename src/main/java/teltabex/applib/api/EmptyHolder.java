/*
 * Declares an empty package-private class with no fields or methods.
 */
package teltabex.applib.api;

class EmptyHolder {
}
