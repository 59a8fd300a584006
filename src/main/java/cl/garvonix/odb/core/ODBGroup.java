package cl.garvonix.odb.core;

/**
 * Grupo de valores guardado en un elemento.
 */
public interface ODBGroup<T> {
}
