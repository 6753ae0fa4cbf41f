package app.data;

/**
 * One blocked ad domain, a row of the `Ads` table. id comes from the server.
 */
public class AdEntry {
    public int id;
    public String domain;
    public Boolean system;
}
