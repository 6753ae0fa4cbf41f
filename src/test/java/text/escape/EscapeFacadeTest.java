/*
 * Plain JUnit tests of EscapeFacade. escapeWith runs a Guava escaper before another Translator and
 * substitutes a fixed value for null input. wrap turns a function into a Translator that passes
 * null through.
 */
package text.escape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.html.HtmlEscapers;
import org.junit.Test;
import translators.Translator;

public class EscapeFacadeTest {

    @Test
    public void escapeWithEscapesThenHandsOnToTheNextStep() {
        // The cast makes the default usable as the next step, and the result shows it hands the
        // escaped text on unchanged.
        Translator plain = EscapeFacade.escapeWith(HtmlEscapers.htmlEscaper(), "-", (Translator) EscapeFacade.createDefault());
        assertEquals("a&lt;b", plain.translate("a<b"));

        Translator bracketed = EscapeFacade.escapeWith(HtmlEscapers.htmlEscaper(), "-", text -> "[" + text + "]");
        // The input & is already &amp; when the bracketing step sees it, so escaping comes first.
        assertEquals("[&amp;]", bracketed.translate("&"));
    }

    @Test
    public void escapeWithUsesTheValueForNullText() {
        Translator translator = EscapeFacade.escapeWith(HtmlEscapers.htmlEscaper(), "<none>", (Translator) EscapeFacade.createDefault());
        assertEquals("&lt;none&gt;", translator.translate(null));
    }

    @Test
    public void wrapPassesNullThroughAndTranslatesTheRest() {
        Translator upper = EscapeFacade.wrap(String::toUpperCase);
        assertNull(upper.translate(null));
        assertEquals("AB", upper.translate("ab"));
    }
}
