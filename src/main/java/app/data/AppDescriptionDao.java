package app.data;

import java.util.List;

/**
 * Writes, reads and deletes AppDescription rows by comName.
 */
public interface AppDescriptionDao {
    void insert (List<AppDescription> info);

    String getAppName (String comName);

    void deleteByComName (String comName);

    long insertAndGetId (AppDescription info);

    AppDescription getByComName (String comName);
}
