/*
 * Static entry points that pass each call with its arguments straight to EscapeChain or EscapeBase
 * and return their result.
 */
package text.escape;

import com.google.common.escape.Escaper;
import translators.Translator;

public abstract class EscapeFacade extends EscapeBase {

    public static Translator escapeWith(Escaper escaper, Object value, Translator escape) {

        return EscapeChain.escapeWith(escaper, value, escape);
    }

    public static Translator wrap(Translator escape) {

        return EscapeChain.wrap(escape);
    }

    public static Object createDefault() {

        return EscapeBase.createDefault();
    }

}
