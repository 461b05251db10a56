/*
 * Empty package-private class with no members.
 */
package teltabex.applib.api;

class CosStub {

}
