package com.galmeto.datamap.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import javax.script.ScriptEngine;

import org.junit.Test;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class BinaryDBTest {

    private static Object roundTrip(Object value) {
        return BinaryDB.retrieveObject(BinaryDB.prepareObject(value));
    }

    @Test
    public void plainValuesAndTextComeBackWithTheirTags() {
        Object[] values = {(byte) -7, true, 'ß', (short) -300, 258, Long.MIN_VALUE, 1.5f, -2.25d};
        for (int tag = 0; tag < values.length; tag++) {
            assertEquals(tag, BinaryDB.prepareObject(values[tag])[0]);
            assertEquals(values[tag], roundTrip(values[tag]));
        }
        assertArrayEquals(new byte[]{4, 0, 0, 1, 2}, BinaryDB.prepareObject(258));
        byte[] date = BinaryDB.prepareObject(new Date(123456789L));
        assertEquals(8, date[0]);
        assertEquals(new Date(123456789L), BinaryDB.retrieveObject(date));
        byte[] text = BinaryDB.prepareObject(new StringBuilder("héllo ✓"));
        assertArrayEquals("\u0009héllo ✓".getBytes(java.nio.charset.StandardCharsets.UTF_8), text);
        assertEquals("héllo ✓", BinaryDB.retrieveObject(text));
    }

    @Test
    public void scriptObjectIsStoredAsJsonInsideAScriptOnly() throws Exception {
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        Object result = engine.eval("var BinaryDB = Java.type('com.galmeto.datamap.binary.BinaryDB');"
                + "var o = {name: 'Ada', tags: ['a', 'b'], age: 36};"
                + "var bytes = BinaryDB.prepareObject(o);"
                + "var back = BinaryDB.retrieveObject(bytes);"
                + "bytes[0] + '|' + back.name + '|' + back.tags[1] + '|' + (back.age + 1)");
        assertEquals("10|Ada|b|37", result);
        assertEquals(0, BinaryDB.prepareObject(engine.get("o")).length);
        assertNull(BinaryDB.retrieveObject((byte[]) engine.get("bytes")));
    }

    @Test
    public void otherSerializableObjectsUseJavaSerialization() {
        Object value = Arrays.asList(new BigDecimal("1.10"), "x");
        assertEquals(16, BinaryDB.prepareObject(value)[0]);
        assertEquals(value, roundTrip(value));
        assertEquals(0, BinaryDB.prepareObject(Arrays.asList(new Object())).length);
    }

    @Test
    public void unstorableValueGivesEmptyBytesAndEmptyBytesGiveNull() {
        assertEquals(0, BinaryDB.prepareObject(new Object()).length);
        assertNull(BinaryDB.retrieveObject(new byte[0]));
    }
}
