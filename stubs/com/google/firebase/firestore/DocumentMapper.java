// Part of the Firestore stand-in (firebase-firestore is not served): turns the app's objects into
// document fields and back, by reflection, the way the app's model classes expect. An object's fields
// come from its public getters (getX / isX) and public fields, named by @PropertyName or by the bean
// name; @Exclude leaves a member out. Reading back calls the public setter of the same name, else
// sets the field of that name; the class needs a no-argument constructor. Numbers are stored as Long
// or Double, enums by name, dates as Timestamp; lists and maps are converted element by element.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DocumentMapper {
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private DocumentMapper() { }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toDocument(Object data) {
        Object value = serialize(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was "
                    + (data == null ? "null" : "of type: " + data.getClass().getName()));
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        return (T) deserialize(data, type);
    }

    static Object serialize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Timestamp || value instanceof DocumentReference) {
            return value;
        }
        // Short and Byte values are widened to Long here, where Firestore's mapper rejects them
        // and asks for an int, long, float or double.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        // Only the constant's name is stored, both here and when reading back at the enum branch
        // below; Firestore's mapper uses a @PropertyName on the enum constant when one is present.
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                map.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(serialize(item));
            return list;
        }
        if (value instanceof Number || value instanceof Character || value.getClass().isArray()) {
            throw new IllegalArgumentException("Unsupported type: " + value.getClass().getName());
        }
        return bean(value.getClass()).serialize(value);
    }

    /** A copy of stored lists and maps, so the caller cannot change the store. */
    static Object deepCopy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), deepCopy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(deepCopy(item));
            return list;
        }
        return value;
    }

    static Object deserialize(Object value, Type type) {
        if (value == null) return null;
        Class<?> raw = rawClass(type);
        if (raw == Object.class) return deepCopy(value);
        if (raw == String.class) return cast(value, String.class);
        if (raw == Boolean.class || raw == boolean.class) return cast(value, Boolean.class);
        // intValue() keeps only the low 32 bits, so a stored Long of 2^32 + 5 reads back as 5;
        // Firestore's mapper throws when the value is outside the 32-bit range.
        if (raw == Integer.class || raw == int.class) return cast(value, Number.class).intValue();
        if (raw == Long.class || raw == long.class) return cast(value, Number.class).longValue();
        if (raw == Double.class || raw == double.class) return cast(value, Number.class).doubleValue();
        if (raw == Float.class || raw == float.class) return cast(value, Number.class).floatValue();
        // Short and byte targets are filled here by narrowing, where Firestore's mapper refuses to
        // deserialize to either type.
        if (raw == Short.class || raw == short.class) return cast(value, Number.class).shortValue();
        if (raw == Byte.class || raw == byte.class) return cast(value, Number.class).byteValue();
        if (raw == Number.class) return cast(value, Number.class);
        if (raw == Timestamp.class) return cast(value, Timestamp.class);
        if (raw == Date.class) return cast(value, Timestamp.class).toDate();
        if (raw == DocumentReference.class) return cast(value, DocumentReference.class);
        if (raw.isEnum()) {
            String name = cast(value, String.class);
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) return constant;
            }
            throw new RuntimeException("Could not find enum value of " + raw.getName() + " for value \"" + name + "\"");
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type itemType = typeArgument(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object item : cast(value, List.class)) list.add(deserialize(item, itemType));
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) cast(value, Map.class)).entrySet()) {
                map.put((String) entry.getKey(), deserialize(entry.getValue(), valueType));
            }
            return map;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> fields = cast(value, Map.class);
        return bean(raw).deserialize(fields);
    }

    private static <T> T cast(Object value, Class<T> type) {
        if (!type.isInstance(value)) {
            throw new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getSimpleName());
        }
        return type.cast(value);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) return ((ParameterizedType) type).getActualTypeArguments()[index];
        return Object.class;
    }

    private static Bean bean(Class<?> type) {
        return BEANS.computeIfAbsent(type, Bean::new);
    }

    /** The document fields of one class and the members that read and write them. */
    private static final class Bean {
        private final Class<?> type;
        private final Map<String, Method> getters = new LinkedHashMap<>();
        private final Map<String, Field> publicFields = new LinkedHashMap<>();
        private final Map<String, Method> setters = new HashMap<>();
        private final Map<String, Field> fields = new HashMap<>();

        Bean(Class<?> type) {
            this.type = type;
            for (Method method : type.getMethods()) {
                String prefix = getterPrefix(method);
                if (prefix == null || method.isAnnotationPresent(Exclude.class)) continue;
                method.setAccessible(true);
                getters.put(name(method, prefix), method);
            }
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Exclude.class)) continue;
                publicFields.put(name(field), field);
                fields.put(name(field), field);
            }
            // setters and fields only count for a field name that a getter or public field writes;
            // the subclass's member wins
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (!isSetter(method) || method.isAnnotationPresent(Exclude.class)) continue;
                    String name = name(method, "set");
                    if (isProperty(name) && !setters.containsKey(name)) {
                        method.setAccessible(true);
                        setters.put(name, method);
                    }
                }
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Exclude.class)) continue;
                    String name = name(field);
                    if (isProperty(name) && !fields.containsKey(name)) {
                        field.setAccessible(true);
                        fields.put(name, field);
                    }
                }
            }
        }

        private boolean isProperty(String name) {
            return getters.containsKey(name) || publicFields.containsKey(name);
        }

        Map<String, Object> serialize(Object object) {
            Map<String, Object> map = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, Method> getter : getters.entrySet()) {
                    map.put(getter.getKey(), DocumentMapper.serialize(getter.getValue().invoke(object)));
                }
                for (Map.Entry<String, Field> field : publicFields.entrySet()) {
                    if (!map.containsKey(field.getKey())) {
                        map.put(field.getKey(), DocumentMapper.serialize(field.getValue().get(object)));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
            return map;
        }

        Object deserialize(Map<String, Object> map) {
            try {
                Constructor<?> constructor;
                try {
                    constructor = type.getDeclaredConstructor();
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Class " + type.getName() + " does not define a no-argument constructor.");
                }
                constructor.setAccessible(true);
                Object object = constructor.newInstance();
                // A document field with no matching setter or field is skipped without a word,
                // where Firestore's mapper logs a warning, or throws when the class is marked
                // @ThrowOnExtraProperties.
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    Method setter = setters.get(entry.getKey());
                    Field field = fields.get(entry.getKey());
                    if (setter != null) {
                        Type valueType = setter.getGenericParameterTypes()[0];
                        Object value = DocumentMapper.deserialize(entry.getValue(), valueType);
                        if (value != null || !rawClass(valueType).isPrimitive()) setter.invoke(object, value);
                    } else if (field != null) {
                        Object value = DocumentMapper.deserialize(entry.getValue(), field.getGenericType());
                        if (value != null || !field.getType().isPrimitive()) field.set(object, value);
                    }
                    // a document field the class has no member for is left out
                }
                return object;
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }

        private static String getterPrefix(Method method) {
            if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class
                    || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 0) {
                return null;
            }
            String name = method.getName();
            Class<?> returns = method.getReturnType();
            if (name.startsWith("get") && name.length() > 3 && returns != void.class) return "get";
            if (name.startsWith("is") && name.length() > 2 && (returns == boolean.class || returns == Boolean.class)) return "is";
            return null;
        }

        private static boolean isSetter(Method method) {
            String name = method.getName();
            return name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1
                    && Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())
                    && !method.isBridge() && !method.isSynthetic();
        }

        private static String name(Method method, String prefix) {
            PropertyName annotation = method.getAnnotation(PropertyName.class);
            if (annotation != null) return annotation.value();
            // "getFooBar" -> "fooBar", "getURL" -> "url"
            char[] chars = method.getName().substring(prefix.length()).toCharArray();
            for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                chars[i] = Character.toLowerCase(chars[i]);
            }
            return new String(chars);
        }

        private static String name(Field field) {
            PropertyName annotation = field.getAnnotation(PropertyName.class);
            return annotation != null ? annotation.value() : field.getName();
        }
    }
}
