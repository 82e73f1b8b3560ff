/*
 * Stand-in for the Firebase Realtime Database client, working on an in-memory JSON tree: the
 * mapping between tree nodes, plain values and the app's model classes, by Firebase's bean rules.
 */
package com.google.firebase.database;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Converts as Firebase's CustomClassMapper does. A model's properties are its public getters
 * (getFoo and isFoo give "foo", getcLocationId gives "cLocationId") and public fields; data is put
 * back through the setter of the same name, else the field of that name (of any access). Keys
 * with no property are skipped.
 */
final class CustomClassMapper {

    private CustomClassMapper() {
    }

    /**
     * A value as a tree node: maps, lists (keyed "0", "1", ...) and models become TreeMaps without
     * null or empty children, ints become Longs, floats Doubles and enums their names.
     */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double) {
            return value;
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : null;
        if (value instanceof List) {
            Map<String, Object> items = new HashMap<>();
            for (Object item : (List<?>) value) {
                items.put(String.valueOf(items.size()), item);
            }
            map = items;
        } else if (map == null) {
            map = fromBean(value);
        }
        TreeMap<String, Object> node = new TreeMap<>(Repo.KEY_ORDER);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object child = toNode(entry.getValue());
            if (child != null) {
                node.put((String) entry.getKey(), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    /**
     * A node as Firebase's getValue() gives it: HashMaps, and ArrayLists for maps whose keys are
     * all integers 0..n with fewer than half missing (as lists are stored).
     */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        boolean array = true;
        int max = -1;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            String key = (String) entry.getKey();
            map.put(key, plain(entry.getValue()));
            Integer index = key.length() > 1 && key.charAt(0) == '0' ? null : Repo.intKey(key);
            array &= index != null && index >= 0;
            max = array ? Math.max(max, index) : max;
        }
        if (!array || max >= 2 * map.size()) {
            return map;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            list.add(map.get(String.valueOf(i)));
        }
        return list;
    }

    /** A plain value converted to the given class. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        return (T) deserialize(value, type);
    }

    private static Object deserialize(Object value, Type type) {
        if (value == null) {
            return null;
        } else if (type instanceof ParameterizedType) {
            ParameterizedType generic = (ParameterizedType) type;
            Class<?> raw = (Class<?>) generic.getRawType();
            Type[] arguments = generic.getActualTypeArguments();
            if (List.class.isAssignableFrom(raw) && value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(deserialize(item, arguments[0]));
                }
                return list;
            } else if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put((String) entry.getKey(), deserialize(entry.getValue(), arguments[1]));
                }
                return map;
            }
            type = raw;
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Boolean.class || cls == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
        } else if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (value instanceof Number) {
                Number number = (Number) value;
                if (cls == Integer.class || cls == int.class) {
                    return number.intValue();
                } else if (cls == Long.class || cls == long.class) {
                    return number.longValue();
                } else if (cls == Double.class || cls == double.class) {
                    return number.doubleValue();
                } else if (cls == Float.class || cls == float.class) {
                    return number.floatValue();
                }
            }
        } else if (cls == String.class) {
            if (value instanceof String) {
                return value;
            }
        } else if (cls == Object.class || (List.class.isAssignableFrom(cls) && value instanceof List)
                || (Map.class.isAssignableFrom(cls) && value instanceof Map)) {
            return value;
        } else if (cls.isEnum() && value instanceof String) {
            return enumValue(cls, (String) value);
        } else if (value instanceof Map && !List.class.isAssignableFrom(cls) && !Map.class.isAssignableFrom(cls)) {
            return toBean((Map<?, ?>) value, cls);
        }
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to type " + type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> cls, String name) {
        return Enum.valueOf((Class<? extends Enum>) cls, name);
    }

    /** A new model from a map: each key goes through its setter, else its field. */
    private static Object toBean(Map<?, ?> values, Class<?> cls) {
        Set<String> properties = new HashSet<>();
        for (String name : getters(cls).keySet()) {
            properties.add(name.toLowerCase(Locale.US));
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                String name = (String) entry.getKey();
                if (properties.contains(name.toLowerCase(Locale.US))) {
                    set(bean, name, entry.getValue());
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't map data to " + cls.getName() + ": " + e, e);
        }
    }

    /** Sets one property through the most derived setter, else field, of that name. */
    private static void set(Object bean, String name, Object value) throws ReflectiveOperationException {
        for (Class<?> cls = bean.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1
                        && method.getReturnType() == void.class && !Modifier.isStatic(method.getModifiers())
                        && propertyName(method.getName()).equals(name)) {
                    method.setAccessible(true);
                    method.invoke(bean, deserialize(value, method.getGenericParameterTypes()[0]));
                    return;
                }
            }
        }
        for (Class<?> cls = bean.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(bean, deserialize(value, field.getGenericType()));
                    return;
                }
            }
        }
    }

    /** A model's properties as a map, read through its getters and public fields. */
    private static Map<String, Object> fromBean(Object bean) {
        Map<String, Object> map = new HashMap<>();
        try {
            for (Map.Entry<String, AccessibleObject> property : getters(bean.getClass()).entrySet()) {
                AccessibleObject member = property.getValue();
                member.setAccessible(true);
                map.put(property.getKey(), member instanceof Method
                        ? ((Method) member).invoke(bean) : ((Field) member).get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't read " + bean.getClass().getName() + ": " + e, e);
        }
        return map;
    }

    /** Property name to getter or public field; a getter wins over a field of the same name. */
    private static Map<String, AccessibleObject> getters(Class<?> cls) {
        Map<String, AccessibleObject> getters = new HashMap<>();
        for (Field field : cls.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                getters.put(field.getName(), field);
            }
        }
        for (Method method : cls.getMethods()) {
            String name = method.getName();
            if ((name.startsWith("get") || name.startsWith("is")) && method.getParameterCount() == 0
                    && method.getReturnType() != void.class && !Modifier.isStatic(method.getModifiers())
                    && method.getDeclaringClass() != Object.class) {
                getters.put(propertyName(name), method);
            }
        }
        return getters;
    }

    /** getFoo, setFoo and isFoo give "foo"; the leading capitals are lowered (getURL gives "url"). */
    static String propertyName(String methodName) {
        char[] chars = methodName.substring(methodName.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
