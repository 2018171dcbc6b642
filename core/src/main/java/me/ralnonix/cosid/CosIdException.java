package me.ralnonix.cosid;

/**
 * Unchecked failure of an id or lease operation, carrying the exception that caused it.
 */
public class CosIdException extends RuntimeException {

    public CosIdException(String message, Throwable cause) {
        super(message, cause);
    }
}
