/*
 * Unchecked storage error with a message and an optional cause; the tests expect it when restoring
 * a missing file.
 */
package cl.garvonix.odb.binary;

/**
 * Error inesperado del almacenamiento binario.
 */
public class ODBBinaryRuntimeException extends RuntimeException {

	static final long serialVersionUID = 1L;

	public ODBBinaryRuntimeException(String message) {
		super(message);
	}

	public ODBBinaryRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
