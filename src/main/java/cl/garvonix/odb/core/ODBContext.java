package cl.garvonix.odb.core;

/**
 * Contexto que recorre el grafo de objetos y se entrega a cada objeto persistente.
 */
public interface ODBContext {
}
