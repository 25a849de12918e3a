/*
 * Base for serializable payloads whose JSON is built by reflection. toJsonObject puts each
 * non-static, non-synthetic field declared by the runtime class into a JSONObject under the
 * field's name.
 */
package com.dallatro.adserving.report.transport.model;

import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A message body or report info: its fields, by name, are its JSON.
 */
public abstract class JsonModel implements Serializable {

    protected JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // getDeclaredFields covers only the runtime class itself, not fields of a superclass
            // between it and JsonModel. Its order is unspecified, so key order is too.
            for (Field field : getClass().getDeclaredFields()) {
                // Skips statics such as a serialVersionUID, and compiler-made fields such as an
                // inner class's outer reference.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
                    continue;

                field.setAccessible(true);
                // A null field leaves its key out, since JSONObject.put removes a mapping on null.
                json.put(field.getName(), field.get(this));
            }
        } catch (Exception e) {
            // A failure part-way returns whatever was put before it.
            e.printStackTrace();
        }
        return json;
    }

    public String toJson() {
        return toJsonObject().toString();
    }
}
