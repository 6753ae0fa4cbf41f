package app.data;

/**
 * A row of the `Ads_Beta` table, same columns as AdEntry.
 */
public class BetaAdEntry extends AdEntry {
}
