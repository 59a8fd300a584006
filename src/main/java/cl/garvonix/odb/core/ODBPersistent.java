package cl.garvonix.odb.core;

/**
 * Lo implementan las clases de la aplicación que se guardan. Deben ser públicas y
 * tener un constructor público sin parámetros.
 */
public interface ODBPersistent {

	/**
	 * Escribe el objeto en el elemento.
	 */
	void persist(ODBElement element, ODBContext context) throws ODBException;

	/**
	 * Lee el objeto desde el elemento.
	 */
	void restore(ODBElement element, ODBContext context) throws ODBException;

}
