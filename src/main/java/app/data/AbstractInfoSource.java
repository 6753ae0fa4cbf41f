/*
 * Base for info sources; its static hook reports that no type converters are required.
 */
package app.data;

import java.util.Collections;
import java.util.List;

public abstract class AbstractInfoSource implements InfoSource {
    public static List<Class<?>> getRequiredConverters () {
        return Collections.emptyList();
    }
}
