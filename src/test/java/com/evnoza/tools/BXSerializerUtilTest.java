/*
 * Tests BXSerializerUtil.getSerializedJson used as Gson's serializer for Query. The output holds
 * the subclass's and superclass's plain fields, ordered by their serialized names, and leaves out
 * @Expose and transient fields.
 */
package com.evnoza.tools;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fields go out in the order of their serialized names, the superclass's among them; exposed and transient ones stay out. */
@RunWith(RobolectricTestRunner.class)
public class BXSerializerUtilTest {
    static class Base {
        /**
         * Inherited field; it must appear in the output among the subclass's fields.
         */
        String middle = "m";
    }

    static class Query extends Base {
        /**
         * Serialized as "alpha", so it sorts first even though the Java name is zulu.
         */
        @SerializedName("alpha") String zulu = "a";
        String omega = "o";
        @Expose String exposed = "e";
        transient String hidden = "h";
    }

    @Test
    public void fieldsAreSortedByTheirSerializedNames() {
        // Routes Query through getSerializedJson instead of Gson's reflective adapter.
        String json = new GsonBuilder().registerTypeAdapter(Query.class,
                (JsonSerializer<Query>) BXSerializerUtil::getSerializedJson).create().toJson(new Query());
        assertEquals("{\"alpha\":\"a\",\"middle\":\"m\",\"omega\":\"o\"}", json);
    }
}
