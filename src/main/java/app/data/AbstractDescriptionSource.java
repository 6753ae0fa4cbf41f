/*
 * Base for description sources; its static hook reports that no type converters are needed.
 */
package app.data;

import java.util.Collections;
import java.util.List;

public abstract class AbstractDescriptionSource implements DescriptionSource {
    public static List<Class<?>> getRequiredConverters () {
        return Collections.emptyList();
    }
}
