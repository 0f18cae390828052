/*
 * Checks EmoIcon.getSmiledText. Every listed code placed between "a " and " b" becomes exactly one
 * ImageSpan, from index 2 to 2 plus the code's length; for ":dvl" that is 2..6. Where one code
 * begins another, the longer one wins. Text with no complete code gets no span.
 */
package com.zalrelia.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoIconTest {

    private static Spanned smiled(String text) {
        return (Spanned) EmoIcon.getSmiledText(RuntimeEnvironment.getApplication(), text);
    }

    @Test
    public void codesBecomeImagesLongestFirstAndPlainTextStays() {
        String[] codes = {":)", ":(", ":*", ":d", ":o(", ":p", "8)", ":@", ":dvl", ";(", ":il", "|-)", ":|", ":x",
                "(angel)", "(hi)", ":fc", ":eg", ":$", ":&", "|(|", ":yn", ":wnm", ":8", ":s", ":online"};
        for (String code : codes) {
            Spanned text = smiled("a " + code + " b");
            ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
            assertEquals(code, 1, spans.length);
            assertEquals(code, 2, text.getSpanStart(spans[0]));
            assertEquals(code, 2 + code.length(), text.getSpanEnd(spans[0]));
        }
        // ":dvl" must beat its prefix ":d" at index 0, which gives spans 0..4 and 4..6. Either
        // returned span may be the first one, so both are tried.
        Spanned devil = smiled(":dvl:d");
        ImageSpan[] spans = devil.getSpans(0, devil.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertTrue(devil.getSpanEnd(spans[0]) == 4 || devil.getSpanEnd(spans[1]) == 4);

        // Near-misses such as "8 (" with a space, or a lone "d", stay plain text with no spans.
        Spanned plain = smiled("no codes here: 8 ( d");
        assertEquals("no codes here: 8 ( d", plain.toString());
        assertEquals(0, plain.getSpans(0, plain.length(), ImageSpan.class).length);
    }
}
