package app.data;

import java.util.List;

/**
 * One ad list table (`Ads`, `Ads_Beta` or `Ads_Alpha`).
 */
public interface AdDao {
    void deleteAll ();

    /**
     * Rows that clash on id replace the existing ones.
     */
    void insertAll (List<? extends AdEntry> ads);

    /**
     * Returns the stored domains and never null.
     */
    List<String> getAll ();
}
