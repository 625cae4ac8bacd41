package com.draratro.csx.model.validation;

/**
 * Thrown by Validator when a getter's value breaks its @Constraint.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

}
