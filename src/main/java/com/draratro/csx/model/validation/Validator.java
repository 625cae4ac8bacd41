package com.draratro.csx.model.validation;

import com.draratro.csx.model.CodeValue;
import com.draratro.csx.model.Constraint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Checks the @Constraint rules on the public getters of an object and of its superclasses.
 */
public class Validator {

    /**
     * @param object the object to check.
     * @throws ValidationException naming the first getter whose value breaks its rule.
     */
    public static void validate(final Object object) throws ValidationException {
        if (object == null) {
            throw new ValidationException("object is null");
        }
        Class<?> klass = object.getClass();
        while (Object.class != klass) {
            for (Method method : klass.getDeclaredMethods()) {
                Constraint constraint = method.getAnnotation(Constraint.class);
                if (constraint == null || !Modifier.isPublic(method.getModifiers())
                        || method.getParameterTypes().length != 0) {
                    continue;
                }
                Object value;
                try {
                    value = method.invoke(object);
                } catch (IllegalAccessException e) {
                    throw new ValidationException(method.getName() + " : " + e.getMessage());
                } catch (InvocationTargetException e) {
                    throw new ValidationException(method.getName() + " : " + e.getCause());
                }
                check(method.getName(), constraint, value);
            }
            klass = klass.getSuperclass();
        }
    }

    private static void check(final String name, final Constraint constraint, final Object value)
            throws ValidationException {
        if (value == null) {
            if (constraint.required()) {
                throw new ValidationException(name + " is required");
            }
            return;
        }

        if (constraint.pattern().length() > 0 && !String.valueOf(value).matches(constraint.pattern())) {
            throw new ValidationException(name + " does not match " + constraint.pattern());
        }

        // On a number the bounds are its value, on a string its length.
        Long size = null;
        if (value instanceof Number) {
            size = ((Number) value).longValue();
        } else if (value instanceof String) {
            size = (long) ((String) value).length();
        }
        if (size != null && (size < constraint.minValue() || size > constraint.maxValue())) {
            throw new ValidationException(name + " is out of range (" + size + ")");
        }

        if (value instanceof Collection<?> && ((Collection<?>) value).size() > constraint.maxCount()) {
            throw new ValidationException(name + " has more than " + constraint.maxCount() + " items");
        }

        Class<? extends CodeValue> typeClass = constraint.typeClass();
        if (typeClass != Constraint.NullValue.class) {
            boolean found = false;
            CodeValue[] codes = typeClass.getEnumConstants();
            if (codes != null) {
                for (CodeValue code : codes) {
                    if (value.equals(code.getValue())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                throw new ValidationException(name + " is not a " + typeClass.getSimpleName() + " code (" + value + ")");
            }
        }
    }

}
