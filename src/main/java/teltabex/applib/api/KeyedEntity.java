package teltabex.applib.api;

/**
 * abstract entity with a string key component
 * based on this key, entities and inheritance hierarchy
 * are compared.
 *
 */
public abstract class KeyedEntity extends Entity {
	
	private String key;
	
	public KeyedEntity() {}

	public boolean equals(Object object)
	{
		// Entity.equals must only return true for another KeyedEntity, or the cast throws.
		if(super.equals(object))
		{
			KeyedEntity another = (KeyedEntity) object;
			return key == another.key || (key != null && key.equals(another.key));
		}
	
		return false;
	}
}
