package cl.garvonix.odb.core;

/**
 * Mapa de valores guardado en un elemento.
 */
public interface ODBMap<K, T> {
}
