/*
 * Concrete subclass that both OrgOptions factories instantiate; it adds no fields or behaviour.
 */
package teltabex.applib.api;


class OrgOptionsImpl extends OrgOptions
{
  OrgOptionsImpl()
  {

  }
}
