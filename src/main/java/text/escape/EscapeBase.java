package text.escape;

import translators.Translator;

/**
 * Holds the step an escape chain starts from.
 */
public abstract class EscapeBase {

    /**
     * A Translator that hands its text back unchanged.
     */
    public static Object createDefault() {
        return (Translator) text -> text;
    }
}
