/*
 * Checked error for failed persist or restore; the tests expect its message to name a rejected
 * non-plain class.
 */
package cl.garvonix.odb.core;

/**
 * Error controlado al persistir o restaurar objetos.
 */
public class ODBException extends Exception {

	static final long serialVersionUID = 1L;

	public ODBException(String message) {
		super(message);
	}

	public ODBException(String message, Throwable cause) {
		super(message, cause);
	}

}
