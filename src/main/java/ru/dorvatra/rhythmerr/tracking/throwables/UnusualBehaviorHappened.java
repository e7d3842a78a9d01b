/*
 * Unchecked exception that carries only a message string.
 */
package ru.dorvatra.rhythmerr.tracking.throwables;

public class UnusualBehaviorHappened extends RuntimeException {
    public UnusualBehaviorHappened(String message) {
        super(message);
    }
}
