package translators;

/**
 * One step that turns a text into another.
 */
public interface Translator {

    String translate(String text);
}
