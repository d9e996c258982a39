/*
 * A RuntimeException with only a message. Catching code tests its type, not any field, to tell an
 * early exit from an error.
 */
package com.privenex.taflib.types;

/**
 * Leaves a block early without meaning failure, e.g. starting an already started server.
 * Unchecked, so it can be caught beside Exception around code that never declares it.
 */
public class BreakException extends RuntimeException {

    public BreakException(String msg) {
        super(msg);
    }
}
