/*
 * Rejects any class outside a fixed set of boxed primitives, String and Date, which are the value
 * types an element stores directly.
 */
package cl.garvonix.odb;

import cl.garvonix.odb.core.ODBException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Verifica que una clase sea de valores planos, los que un elemento guarda como atributos.
 */
public class ODBPlainChecker {

	/**
	 * Lookup matches the exact class, so primitive classes such as int.class and subclasses of
	 * Date are rejected.
	 */
	private static final Set<Class<?>> PLAIN = new HashSet<Class<?>>(Arrays.<Class<?>>asList(String.class, Integer.class,
			Long.class, Float.class, Double.class, Character.class, Boolean.class, Date.class));

	/**
	 * @throws ODBException si la clase no es de valores planos
	 */
	public static void check(Class<?> clazz) throws ODBException {
		if (!PLAIN.contains(clazz)) {
			throw new ODBException("La clase '" + clazz.getName() + "' no es de valores planos");
		}
	}

}
