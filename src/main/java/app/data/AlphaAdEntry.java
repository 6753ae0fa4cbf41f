package app.data;

/**
 * A row of the `Ads_Alpha` table, same columns as AdEntry.
 */
public class AlphaAdEntry extends AdEntry {
}
