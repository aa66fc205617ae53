/*
 * Creates an object through its no-argument constructor, private or not, and sets each JsonName
 * field whose key the JSON object has, in the class and then its superclasses. read picks the
 * fields, and value converts each JSON value to the field's type. value calls itself for array
 * items and read for nested objects, so nesting can go to any depth.
 */
package json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the @JsonName fields of a class (private ones too) from a JSON object: String, int, long,
 * boolean, nested annotated classes and arrays of them. Keys the object lacks keep the defaults.
 */
public class JsonMapper {

    public static <T> T read(JSONObject o, Class<T> type) {
        if (o == null) return null;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T target = constructor.newInstance();
            // The walk stops before Object.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    JsonName name = field.getAnnotation(JsonName.class);
                    if (name == null || !o.has(name.value())) continue;
                    Object value = value(o.opt(name.value()), field.getType());
                    // A JSON null cannot go into a primitive field, so that field keeps its
                    // default.
                    if (value == null && field.getType().isPrimitive()) continue;
                    field.setAccessible(true);
                    field.set(target, value);
                }
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot read " + type.getName(), e);
        }
    }

    private static Object value(Object v, Class<?> type) {
        if (v == null || v == JSONObject.NULL) return null;
        if (type == String.class) return v.toString();
        if (type == int.class || type == Integer.class)
            return (v instanceof Number) ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
        if (type == long.class || type == Long.class)
            return (v instanceof Number) ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
        if (type == boolean.class || type == Boolean.class)
            return (v instanceof Boolean) ? v : Boolean.valueOf(v.toString().trim());
        if (type.isArray()) {
            JSONArray items = (JSONArray) v;
            Object array = Array.newInstance(type.getComponentType(), items.length());
            for (int i = 0; i < items.length(); i++) {
                Object item = value(items.opt(i), type.getComponentType());
                // Null items stay null, or 0 or false for a primitive component.
                if (item != null) Array.set(array, i, item);
            }
            return array;
        }
        // Every other type is read as a nested object; a value that is not a JSONObject throws
        // ClassCastException.
        return read((JSONObject) v, type);
    }
}
