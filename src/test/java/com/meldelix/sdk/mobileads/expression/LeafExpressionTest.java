/*
 * Checks the LIKE operator of a leaf expression parsed from JSON. In the pattern, ? matches one
 * character and * matches any run of characters, while dots and parentheses must match literally.
 */
package com.meldelix.sdk.mobileads.expression;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LeafExpressionTest {

    @Test
    public void likeMatchesWildcardsAndTakesOtherCharactersLiterally() throws Exception {
        Expression like = ExpressionSerializer.fromJson(
                new JSONObject("{\"operator\":\"LIKE\",\"attribute\":\"version\",\"operand\":{\"value\":\"2.1(?)*\"}}"));

        assertTrue(like.evaluate(version("2.1(b)")));
        // The trailing * matches the extra ".7".
        assertTrue(like.evaluate(version("2.1(b).7")));
        // The dot in the pattern is literal, so "0" cannot stand in for it.
        assertFalse(like.evaluate(version("201(b)")));
        // The parentheses are literal, and ? needs exactly one character between them.
        assertFalse(like.evaluate(version("2.1b")));
    }

    private static Map<String, Object> version(String value) {
        return Collections.singletonMap("version", value);
    }
}
