package text.escape;

import com.google.common.escape.Escaper;
import translators.Translator;

/**
 * Joins an escaper and a further step into one Translator.
 */
abstract class EscapeChain {

    /**
     * The result escapes its text with escaper, then hands it to escape. A null text stands for
     * value's string form.
     */
    static Translator escapeWith(Escaper escaper, Object value, Translator escape) {
        return text -> escape.translate(escaper.escape(text != null ? text : String.valueOf(value)));
    }

    /**
     * The result keeps a null text null and hands any other text to escape.
     */
    static Translator wrap(Translator escape) {
        return text -> text == null ? null : escape.translate(text);
    }
}
