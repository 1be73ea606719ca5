package com.evnoza.tools;

import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BXSerializerUtil {
    public static JsonObject getSerializedJson(Object object, Type typeOfSrc, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        List<Field> fields = getFields(object.getClass());
        List<Field> tempList = new ArrayList<>();
        for (Field field : fields) {
            boolean isExpose = (field.getAnnotation(Expose.class) != null);
            boolean isTransient = (Modifier.isTransient(field.getModifiers()));
            if (!isExpose && !isTransient) {
                tempList.add(field);
            }
        }
        // List.sort exists only from API 24. On older devices fields keep the getDeclaredFields
        // order, with subclass fields before superclass fields.
        if (Build.VERSION.SDK_INT >= 24) {
            tempList.sort(new Comparator<Field>() {
                @Override
                public int compare(Field o1, Field o2) {
                    return getSerializedName(o1).compareTo(getSerializedName(o2));
                }
            });
        }
        for (Field field : tempList) {
            try {
                // A field that throws IllegalAccessException is skipped and the others are still
                // written. If two fields share a serialized name, the later add replaces the
                // earlier one.
                jsonObject.add(getSerializedName(field), jsonSerializationContext.serialize(field.get(object)));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public static List<Field> getFields(Class<?> paramClass) {
        ArrayList<Field> arrayList = new ArrayList<>();
        Class<?> cls = paramClass;
        while (cls != null && cls != Object.class) {
            arrayList.addAll(Arrays.asList(cls.getDeclaredFields()));
            cls = cls.getSuperclass();
        }
        return arrayList;
    }

    public static String getSerializedName(Field field) {
        SerializedName annotation = field.getAnnotation(SerializedName.class);
        if (annotation != null) {
            return annotation.value();
        }
        return field.getName();
    }
}
