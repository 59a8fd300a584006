/*
 * Holds the state of one save or one restore pass. On save, persistPersistent gives each object
 * one element and an id, lets the object write itself, then saves the objects it queued as
 * references; aliasOf fills the alias table that restore needs to find classes. On restore,
 * restoreObject builds each object through the factory by alias and caches it by id before filling
 * it in. Only the constructor that takes a factory can restore.
 */
package cl.garvonix.odb.binary;

import cl.garvonix.odb.core.ODBContext;
import cl.garvonix.odb.core.ODBElement;
import cl.garvonix.odb.core.ODBException;
import cl.garvonix.odb.core.ODBPersistent;
import cl.garvonix.odb.factory.ODBObjectFactory;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Contexto que recorre el grafo de objetos al salvar y al restaurar. Cada objeto se guarda
 * y se restaura una sola vez, de modo que los objetos compartidos y los ciclos se mantienen.
 */
public class ODBBinaryContextImpl implements ODBContext {

	private final Properties aliasToClass = new Properties();

	private final Map<Class<?>, String> classToAlias = new HashMap<Class<?>, String>();

	/**
	 * Keyed by identity, so two distinct objects that are equals() still get separate elements.
	 */
	private final Map<ODBPersistent, ODBBinaryElement> persistentToElement = new IdentityHashMap<ODBPersistent, ODBBinaryElement>();

	private final Map<Long, ODBPersistent> idToPersistent = new HashMap<Long, ODBPersistent>();

	private ODBObjectFactory factory;

	/**
	 * Contexto para salvar.
	 */
	public ODBBinaryContextImpl() {
	}

	/**
	 * Contexto para restaurar.
	 */
	public ODBBinaryContextImpl(ODBObjectFactory factory) {
		this.factory = factory;
	}

	/**
	 * @return alias y nombre de cada clase salvada
	 */
	public Properties getAliasToClass() {
		return aliasToClass;
	}

	/**
	 * Salva el objeto y los que referencia. Un objeto ya salvado en este contexto entrega su mismo elemento.
	 */
	public ODBBinaryElement persistPersistent(ODBPersistent persistent) throws ODBException {
		if (persistent == null) {
			return null;
		}
		ODBBinaryElement element = persistentToElement.get(persistent);
		if (element != null) {
			return element;
		}
		element = new ODBBinaryElement(aliasOf(persistent.getClass()));
		// Ids follow first-seen order: the root gets 1 and its first queued reference gets 2.
		element.setId(persistentToElement.size() + 1);
		// Registered before persist runs, so a cycle back to this object returns this element
		// instead of recursing forever.
		persistentToElement.put(persistent, element);
		persistent.persist(element, this);

		// References queued during persist are saved only after it returns, and each recursive
		// call may register more objects.
		Map<String, ODBPersistent> references = element.getReferencesInQueue();
		if (references != null) {
			for (Map.Entry<String, ODBPersistent> e : references.entrySet()) {
				element.getPropertyToValue().put(e.getKey(), persistPersistent(e.getValue()));
			}
		}
		return element;
	}

	/**
	 * Restaura el objeto del elemento. Un elemento ya restaurado en este contexto entrega el mismo objeto.
	 */
	public ODBPersistent restoreObject(ODBElement element) throws ODBException {
		if (element == null) {
			return null;
		}
		// Works only with ODBBinaryElement, whose id keys the cache.
		long id = ((ODBBinaryElement) element).getId();
		ODBPersistent persistent = idToPersistent.get(id);
		if (persistent != null) {
			return persistent;
		}
		persistent = (ODBPersistent) factory.createInstance(element.getName());
		// Cached before restore so a cycle leading back to this id gets this same instance.
		idToPersistent.put(id, persistent);
		persistent.restore(element, this);
		return persistent;
	}

	private String aliasOf(Class<?> clazz) {
		String alias = classToAlias.get(clazz);
		if (alias == null) {
			// On a simple-name clash the first class keeps the simple name and later ones use the
			// full name; for example, Otro.Nodo after Nodo gets its $-separated full name.
			alias = aliasToClass.containsKey(clazz.getSimpleName()) ? clazz.getName() : clazz.getSimpleName();
			classToAlias.put(clazz, alias);
			aliasToClass.setProperty(alias, clazz.getName());
		}
		return alias;
	}

}
