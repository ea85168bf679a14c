/* Test helper: asserts that a proxy request carries a JSON fragment. */
package net.torvaren.core.joinme;

import com.google.gson.JsonObject;

import static org.junit.jupiter.api.Assertions.assertTrue;

final class JsonAssert {

    private JsonAssert() {
    }

    static void contains(JsonObject request, String fragment) {
        assertTrue(request.toString().contains(fragment), request + " lacks " + fragment);
    }
}
