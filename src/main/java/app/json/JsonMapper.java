/*
 * Maps objects to and from text by reflection over their declared fields and their public getter
 * and setter methods. serializeFields writes a brace-enclosed list of field names and values read
 * through getters, quoting strings; fromJson creates an instance with the no-argument constructor
 * and feeds each JSON value through parseValue to the matching setter. Reflection and JSON errors
 * are logged or printed instead of thrown.
 */
package app.json;

import android.text.TextUtils;
import android.util.Log;

import com.quickblox.users.model.QBUser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {

    /**
     * Only boolean, int, float, long and String parameters are handled; other types, boxed ones
     * included, get null. A malformed number throws NumberFormatException, which fromJson does not
     * catch.
     */
    private static Object parseValue(String value, Object field) {
        if (field.equals(boolean.class)) {
            return Boolean.parseBoolean(value);
        } else if (field.equals(int.class)) {
            return Integer.parseInt(value);
        } else if (field.equals(float.class)) {
            return Float.parseFloat(value);
        } else if (field.equals(long.class)) {
            return Long.parseLong(value);
        } else if (field.equals(String.class)) {
            return value;
        } else {
            return null;
        }
    }

    /**
     * Example: a String field holding Ann gives "Ann" with quotes; no escaping is done, and a null
     * String stays null, which is appended as null.
     */
    private static Object formatValue(Field field, Object value) {
        if (isStringField(field)) {
            if (value != null) {
                return "\"" + value + "\"";
            } else {
                return value;
            }
        } else {
            return value;
        }
    }

    private static boolean isStringField(Field field) {
        return field.getType().equals(String.class);
    }

    /**
     * Builds a brace-enclosed list of "name: value" pairs, reading each field through the public
     * get/is method named after the field, ignoring case. Keys are written without
     * quotes.
     */
    public static String serializeFields(Object object) {
        StringBuilder stringBuilder = new StringBuilder("{");
        int numFields = 0;
        // Synthetic fields and serialVersionUID are left out of this count.
        for (Field field : object.getClass().getDeclaredFields()) {
            if (!field.isSynthetic()) {
                if (!field.getName().equals("serialVersionUID")) {
                    numFields++;
                }
            }
        }
        for (int count = 0; count < numFields; count++) {
            Field field = object.getClass().getDeclaredFields()[count];
            // The first public get/is method matching the field name wins because of the break; a
            // field with no such getter is left out. Example output: {id: 5, name: "Ann"}.
            for (java.lang.reflect.Method method : object.getClass().getMethods()) {
                if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
                    if (method.getName().equalsIgnoreCase("get" + field.getName())
                            || method.getName().equalsIgnoreCase("is" + field.getName())
                            || method.getName().equalsIgnoreCase(field.getName())) {
                        try {
                            Object value = formatValue(field, method.invoke(object));
                            // The separator is written before every pair except the first, since
                            // only the opening brace is in the builder then.
                            if (stringBuilder.length() > 1) {
                                stringBuilder.append(", ");
                            }
                            stringBuilder.append(field.getName()).append(": ").append(value);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            Log.e(QBUser.class.getSimpleName(), object.getClass().getName() + " must have public getters-methods for each field of this class!");
                        }
                        break;
                    }
                }
            }
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Without an accessible no-argument constructor the instance stays null and null is returned.
     * An empty string returns a fresh default instance, and invalid JSON returns it unchanged.
     */
    public static Object fromJson(Class cls, String json) {
        Object instance = null;
        try {
            instance = cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(json)) {
            return instance;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (Field field : cls.getDeclaredFields()) {
            for (int i = 0; i < cls.getMethods().length; i++) {
                java.lang.reflect.Method method = cls.getMethods()[i];
                if (method.getName().startsWith("set")) {
                    // A setter matches when its lowercased name ends with the lowercased field
                    // name, e.g. setId for field id.
                    if (method.getName().toLowerCase().endsWith(field.getName().toLowerCase())
                            && instance != null && jsonObject != null) {
                        try {
                            // getString turns numbers and booleans into text, e.g. 5 becomes "5",
                            // which parseValue converts back by the setter's parameter type; a
                            // missing key throws JSONException and leaves that field at its
                            // default.
                            String jsonValue = jsonObject.getString(field.getName());
                            Object parseValue = parseValue(jsonValue, instance.getClass().getMethods()[i].getParameterTypes()[0]);
                            instance.getClass().getMethods()[i].invoke(instance, parseValue);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            Log.e(QBUser.class.getSimpleName(), cls.getName() + " must have public getters-methods for each field of this class!");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return instance;
    }
}
