/*
 * Turns a class with public fields into ObjectField column descriptions, and converts list
 * elements between instances and maps keyed by field name. fields instantiates the class once
 * through its no-argument constructor, so each field's initial value becomes that column's
 * default. toMaps reads those same columns out of each object in column order, and toObjects
 * builds fresh instances and writes map entries into them. An unusable class shape raises
 * IllegalArgumentException, while a reflection failure during conversion raises
 * IllegalStateException.
 */
package fr.obrozo.confee.core;

import fr.obrozo.confee.api.annotation.Name;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the public fields of an object-list POJO and converts between POJOs and
 * maps keyed by field name, through reflection.
 */
final class ObjectLists {

    private ObjectLists() {}

    /**
     * The public instance fields of a POJO class, with the values a fresh instance
     * holds as defaults and their {@code @Name}, if any.
     */
    static List<ObjectField> fields(Class<?> type) {
        // A single throwaway instance supplies every default, so the class must have a no-argument
        // constructor even when no value is ever converted.
        Object defaults = newInstance(type);
        List<ObjectField> out = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int mods = field.getModifiers();
            // Static, transient, non-public and synthetic fields are never columns. For example, a
            // private counter field is skipped silently.
            if (Modifier.isStatic(mods) || Modifier.isTransient(mods)
                    || !Modifier.isPublic(mods) || field.isSynthetic()) {
                continue;
            }
            // scalarType throws for any other type, so a single public List or nested-object field
            // rejects the whole class.
            OptionType optionType = scalarType(field.getType());
            @SuppressWarnings("unchecked")
            Class<? extends Enum<?>> enumClass = field.getType().isEnum()
                    ? (Class<? extends Enum<?>>) field.getType() : null;
            Object value = read(field, defaults);
            // Primitive fields box to non-null values, so only reference fields left without an
            // initializer, such as a String with no value, fail here.
            if (value == null) {
                throw new IllegalArgumentException("field " + type.getSimpleName()
                        + "." + field.getName() + " has no initial value");
            }
            Name name = field.getAnnotation(Name.class);
            out.add(new ObjectField(field.getName(), optionType, enumClass,
                    value, name == null ? null : name.value()));
        }
        if (out.isEmpty()) {
            throw new IllegalArgumentException(type.getSimpleName() + " has no public field");
        }
        // Column order is the order getDeclaredFields returns, and callers receive an unmodifiable
        // copy.
        return List.copyOf(out);
    }

    /**
     * The option type of a field, rejecting types that cannot be a column.
     */
    private static OptionType scalarType(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return OptionType.BOOLEAN;
        }
        if (type == int.class || type == Integer.class) {
            return OptionType.INT;
        }
        if (type == long.class || type == Long.class) {
            return OptionType.LONG;
        }
        if (type == float.class || type == Float.class) {
            return OptionType.FLOAT;
        }
        if (type == double.class || type == Double.class) {
            return OptionType.DOUBLE;
        }
        if (type == String.class) {
            return OptionType.STRING;
        }
        if (type.isEnum()) {
            return OptionType.ENUM;
        }
        throw new IllegalArgumentException("unsupported field type in a list of objects: "
                + type.getName());
    }

    /** Object values to maps keyed by field name. */
    static List<Object> toMaps(List<?> objects, List<ObjectField> fields) {
        List<Object> out = new ArrayList<>(objects.size());
        for (Object object : objects) {
            // A LinkedHashMap keeps the entries in column order.
            Map<String, Object> map = new LinkedHashMap<>();
            for (ObjectField f : fields) {
                try {
                    // Each field is looked up by name on the object's runtime class. An object
                    // lacking a column's public field makes NoSuchFieldException surface as
                    // IllegalStateException.
                    map.put(f.key(), read(object.getClass().getField(f.key()), object));
                } catch (NoSuchFieldException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Both the maps and the outer list are read-only views.
            out.add(Collections.unmodifiableMap(map));
        }
        return Collections.unmodifiableList(out);
    }

    /** Maps keyed by field name back to fresh POJOs. */
    static List<Object> toObjects(List<?> maps, Class<?> type) {
        List<Object> out = new ArrayList<>(maps.size());
        for (Object element : maps) {
            Object object = newInstance(type);
            // Only keys present in the map are written, so a missing key leaves the value the
            // constructor set. A key without a matching public field fails the whole conversion.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) element).entrySet()) {
                try {
                    Field field = type.getField(String.valueOf(entry.getKey()));
                    field.setAccessible(true);
                    field.set(object, entry.getValue());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot set " + entry.getKey()
                            + " on " + type.getName(), e);
                }
            }
            out.add(object);
        }
        // This list is a plain mutable list, unlike the read-only one from toMaps.
        return out;
    }

    private static Object read(Field field, Object instance) {
        try {
            // Access is forced before reading, so a field that is not otherwise accessible does
            // not stop the read.
            field.setAccessible(true);
            return field.get(instance);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            // Access is forced so that a non-public no-argument constructor still works.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(
                    type.getName() + " needs a constructor without arguments", e);
        }
    }
}
