package app.data;

import java.util.List;

/**
 * Bulk write and full read of AppInfo rows.
 */
public interface AppInfoDao {
    /**
     * Rows that clash on a key replace the existing ones.
     */
    void insert (List<AppInfo> info);

    /**
     * Returns every row and never null.
     */
    List<AppInfo> getAll();

    /**
     * Deletes every row and writes the given list, in one transaction.
     */
    void replaceAll (List<AppInfo> info);
}
