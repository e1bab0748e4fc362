/*
 * Unchecked exception for join failures; withCause attaches a cause and returns the same instance
 * for throwing.
 */
package site.sorghum.join.exception;

public class JoinAnnoException extends RuntimeException {

    public JoinAnnoException(String message) {
        super(message);
    }

    public JoinAnnoException withCause(Throwable cause) {
        initCause(cause);
        return this;
    }
}
