/*
 * Converts an untyped raw value into the Java value held by an option of a given OptionType, or
 * throws IllegalArgumentException with a readable message. coerce picks a converter by type. The
 * list, map and object-list converters call coerce again for each element and add the failing
 * element's index or key to the inner message. Those nested calls get no element type of their
 * own. Every collection returned is unmodifiable. toType narrows a value that is already numeric,
 * with no checks.
 */
package fr.obrozo.confee.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/** Converts a raw value into the Java type of an option. */
final class Coercion {

    /**
     * An optional lowercase namespace ending in a colon, then a lowercase path that may also
     * contain slashes. "minecraft:stone" and "stone" match; "Stone" and "a b" do not.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    private Coercion() {
    }

    /**
     * @throws IllegalArgumentException with a readable message when the value cannot be used.
     */
    static Object coerce(@Nullable Object raw, OptionType type, @Nullable Class<? extends Enum<?>> enumClass,
                         @Nullable OptionType elementType) {
        // An empty field list is passed, so an OBJECT_LIST value coerced through this overload
        // yields maps with no keys.
        return coerce(raw, type, enumClass, elementType, List.of());
    }

    /** Object list variant (one map per element, fields coerced like top-level options). */
    static Object coerce(@Nullable Object raw, OptionType type, @Nullable Class<? extends Enum<?>> enumClass,
                         @Nullable OptionType elementType, List<ObjectField> fields) {
        // Null is rejected for every type. This includes list elements and map values, which reach
        // this check through the recursive calls. Object-list fields avoid it by taking their
        // default before coercion.
        if (raw == null) {
            throw new IllegalArgumentException("missing value");
        }
        return switch (type) {
            case BOOLEAN -> toBoolean(raw);
            case INT -> toInt(raw);
            case LONG -> toLong(raw);
            // The value is parsed as a double and then narrowed with a plain cast, so precision is
            // rounded to float.
            case FLOAT -> Float.valueOf((float) toDouble(raw));
            case DOUBLE -> toDouble(raw);
            case STRING -> toStringValue(raw);
            case ENUM -> toEnum(raw, enumClass);
            case LIST -> toList(raw, elementType, enumClass);
            case MAP -> toMap(raw, elementType, enumClass);
            case OBJECT_LIST -> toObjectList(raw, fields);
            case COLOR -> toColor(raw);
            case IDENTIFIER -> toIdentifier(raw);
        };
    }

    /** Converts a number to the Java type of the option. */
    static Object toType(Number n, OptionType type) {
        return switch (type) {
            // The values are narrowed silently, unlike toInt: 3.9 as INT gives 3. Every other
            // type, even a non-numeric one, gets a double.
            case INT -> n.intValue();
            case LONG -> n.longValue();
            case FLOAT -> n.floatValue();
            default -> n.doubleValue();
        };
    }

    private static boolean toBoolean(Object raw) {
        if (raw instanceof Boolean b) {
            return b;
        }
        if (raw instanceof String s) {
            // Only the words true and false are accepted, after trimming and ignoring case, so
            // "yes", "1" and numbers are rejected.
            String t = s.trim().toLowerCase(Locale.ROOT);
            if (t.equals("true")) {
                return true;
            }
            if (t.equals("false")) {
                return false;
            }
        }
        throw wrongType(raw, "a boolean");
    }

    private static int toInt(Object raw) {
        // Going through toLong accepts strings and decimals with a zero fraction, such as "5.0".
        // The range check then rejects values like 3000000000, which fit a long but not an int.
        long l = toLong(raw);
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(raw + " does not fit in an int");
        }
        return (int) l;
    }

    private static long toLong(Object raw) {
        BigDecimal decimal;
        // Integral boxed types convert directly. Other Numbers go through their decimal text so
        // that a fractional part can be detected.
        if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
            return ((Number) raw).longValue();
        } else if (raw instanceof Number n) {
            decimal = new BigDecimal(n.toString());
        } else if (raw instanceof String s) {
            try {
                decimal = new BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                throw wrongType(raw, "an integer");
            }
        } else {
            throw wrongType(raw, "an integer");
        }
        try {
            // longValueExact rejects both a non-zero fraction and values outside the long range:
            // "5.00" gives 5, while "5.5" and "1e20" fail.
            return decimal.longValueExact();
        } catch (ArithmeticException e) {
            throw wrongType(raw, "an integer");
        }
    }

    private static double toDouble(Object raw) {
        // Numbers pass through doubleValue unchecked. A string that parses to NaN is rejected,
        // while "Infinity" or "1e999" is accepted as infinity.
        if (raw instanceof Number n) {
            return n.doubleValue();
        }
        if (raw instanceof String s) {
            try {
                double d = Double.parseDouble(s.trim());
                if (!Double.isNaN(d)) {
                    return d;
                }
            } catch (NumberFormatException ignored) {
                // handled below
            }
        }
        throw wrongType(raw, "a number");
    }

    private static String toStringValue(Object raw) {
        // Only String and Character are accepted, so 42 given for a STRING option fails rather
        // than becoming "42".
        if (raw instanceof String s) {
            return s;
        }
        if (raw instanceof Character c) {
            return c.toString();
        }
        throw wrongType(raw, "a text");
    }

    private static Object toEnum(Object raw, @Nullable Class<? extends Enum<?>> enumClass) {
        if (enumClass == null) {
            throw new IllegalArgumentException("no enum class");
        }
        // An already-typed constant is returned as it is. A string matches by name after trimming
        // and ignoring case, so " adaptive " finds ADAPTIVE.
        if (enumClass.isInstance(raw)) {
            return raw;
        }
        if (raw instanceof String s) {
            String name = s.trim();
            // Constants are scanned in declaration order, so the first one wins if two names
            // differ only by case.
            for (Enum<?> constant : enumClass.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException("'" + raw + "' is not a value of " + enumClass.getSimpleName());
    }

    private static Map<String, Object> toMap(Object raw, @Nullable OptionType elementType,
                                             @Nullable Class<? extends Enum<?>> enumClass) {
        if (raw instanceof Map<?, ?> map) {
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Non-string keys are converted to text. The LinkedHashMap keeps the keys in their
                // source order.
                String key = String.valueOf(entry.getKey());
                if (key.isEmpty()) {
                    throw new IllegalArgumentException("empty key");
                }
                try {
                    out.put(key, coerce(entry.getValue(), elementType, enumClass, null));
                } catch (IllegalArgumentException e) {
                    // Prefixes compose, for example "key 'speed': 'abc' is not a number".
                    throw new IllegalArgumentException("key '" + key + "': " + e.getMessage());
                }
            }
            return Collections.unmodifiableMap(out);
        }
        throw wrongType(raw, "a map");
    }

    private static List<Object> toObjectList(Object raw, List<ObjectField> fields) {
        // Each element must be a map. Only the keys listed in fields are kept, so extra keys are
        // dropped. A missing or null value takes the field's default as it is, without coercion.
        if (raw instanceof List<?> list) {
            List<Object> out = new java.util.ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object element = list.get(i);
                if (!(element instanceof Map<?, ?> map)) {
                    throw new IllegalArgumentException("element " + i + " is not an object");
                }
                Map<String, Object> converted = new java.util.LinkedHashMap<>();
                for (ObjectField field : fields) {
                    Object value = map.get(field.key());
                    try {
                        converted.put(field.key(), value == null ? field.defaultValue()
                                : coerce(value, field.type(), field.enumClass(), null));
                    } catch (IllegalArgumentException e) {
                        // Example message: "element 2, 'color': 'red' is not a color (#RRGGBB or
                        // #AARRGGBB)".
                        throw new IllegalArgumentException("element " + i + ", '" + field.key() + "': " + e.getMessage());
                    }
                }
                out.add(Collections.unmodifiableMap(converted));
            }
            return Collections.unmodifiableList(out);
        }
        throw wrongType(raw, "a list of objects");
    }

    private static List<Object> toList(Object raw, @Nullable OptionType elementType,
                                       @Nullable Class<? extends Enum<?>> enumClass) {
        if (raw instanceof List<?> list) {
            // The element type is checked only after raw is known to be a list, so a non-list
            // still reports the wrong-type message first.
            if (elementType == null) {
                throw new IllegalArgumentException("no element type");
            }
            List<Object> out = new java.util.ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                try {
                    out.add(coerce(list.get(i), elementType, enumClass, null));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("element " + i + ": " + e.getMessage());
                }
            }
            // List.copyOf cannot meet a null here, because coerce rejects null for every element.
            return List.copyOf(out);
        }
        throw wrongType(raw, "a list");
    }

    private static int toColor(Object raw) {
        // An Integer is taken as an already packed ARGB value, including negative ones.
        if (raw instanceof Integer i) {
            return i; // internal form as-is
        }
        // A Long is accepted only within the unsigned 32-bit range; the cast keeps its low 32
        // bits.
        if (raw instanceof Long l && l >= 0 && l <= 0xFFFF_FFFFL) {
            return (int) l.longValue(); // ARGB outside int range (e.g. 0xFFFF0000)
        }
        if (raw instanceof String s) {
            String t = s.trim();
            String hex = null;
            // A "#" or a case-insensitive "0x" prefix is required, so bare hex digits are
            // rejected.
            if (t.startsWith("#")) {
                hex = t.substring(1);
            } else if (t.regionMatches(true, 0, "0x", 0, 2)) {
                hex = t.substring(2);
            }
            // Six digits get a fully opaque alpha: "#FF0000" gives 0xFF0000 | 0xFF000000 =
            // 0xFFFF0000, which is the int -65536. Eight digits are taken as written.
            if (hex != null && (hex.length() == 6 || hex.length() == 8)) {
                try {
                    long v = Long.parseLong(hex, 16);
                    return hex.length() == 6 ? (int) (0xFF000000L | v) : (int) v;
                } catch (NumberFormatException ignored) {
                    // handled below
                }
            }
        }
        throw wrongType(raw, "a color (#RRGGBB or #AARRGGBB)");
    }

    private static String toIdentifier(Object raw) {
        // Non-text input fails with the "is not a text" message before the pattern is tried. The
        // trimmed text is what gets stored.
        String s = toStringValue(raw).trim();
        if (!IDENTIFIER.matcher(s).matches()) {
            throw new IllegalArgumentException("'" + s + "' is not a valid identifier (namespace:path)");
        }
        return s;
    }

    private static IllegalArgumentException wrongType(Object raw, String expected) {
        // The message is built from the raw value's toString, for example "'abc' is not a number".
        return new IllegalArgumentException("'" + raw + "' is not " + expected);
    }
}
