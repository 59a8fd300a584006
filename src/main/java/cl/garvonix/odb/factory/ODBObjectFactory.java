/*
 * Creates a new object during restore from a stored class alias; ODBBinaryContextImpl casts the
 * result to ODBPersistent.
 */
package cl.garvonix.odb.factory;

import cl.garvonix.odb.core.ODBException;

/**
 * Crea los objetos al restaurar a partir del alias de su clase.
 */
public interface ODBObjectFactory {

	Object createInstance(String alias) throws ODBException;

	Object createInstance(String alias, ClassLoader classLoader) throws ODBException;

}
