package co.callavan.xstats.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsonTest {

    @Test
    void nestingPutsCommasOnlyBetweenItems() {
        String json = new Json().object()
                .field("n", 5L).field("ok", true).field("none", (String) null)
                .key("list").array().value(1L).object().end().object().field("x", -2L).end().array().endArray().endArray()
                .key("inner").object().key("e").array().endArray().end()
                .end().toString();
        assertEquals("{\"n\":5,\"ok\":true,\"none\":null,\"list\":[1,{},{\"x\":-2},[]],\"inner\":{\"e\":[]}}", json);
    }

    @Test
    void stringsAndKeysAreEscaped() {
        String nasty = "q\"b\\s/ n\n r\r t\t b\b f\f nul\u0000 us\u001f é ☃ \uD83D\uDE00";
        String json = new Json().object().field(nasty, nasty).end().toString();
        for (char c = 0; c < 0x20; c++) assertFalse(json.indexOf(c) >= 0, "raw control character " + (int) c);
        JsonObject parsed = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(1, parsed.size());
        assertEquals(nasty, parsed.get(nasty).getAsString());
        assertEquals("\"\\u0001\\\"\\\\\"", new Json().value("\u0001\"\\").toString());
    }
}
