package app.data;

/**
 * Row of the `AppDescription` table: what the server knows about one package, keyed by comName.
 * manage and bloat stay null until set, and AppDescriptionDaoImpl stores null as NULL.
 */
public class AppDescription {
    String comName;
    String appName;
    String description;
    String developer;
    Boolean manage;
    Boolean bloat;

    public String getAppName () {
        return appName;
    }

    public String getDescription () {
        return description;
    }

    public String getDeveloper () {
        return developer;
    }

    public void setAppName (String appName) {
        this.appName = appName;
    }

    public void setComName (String comName) {
        this.comName = comName;
    }

    public void setDescription (String description) {
        this.description = description;
    }

    public void setDeveloper (String developer) {
        this.developer = developer;
    }

    public void setManage (boolean manage) {
        this.manage = manage;
    }

    public void setBloat (boolean bloat) {
        this.bloat = bloat;
    }
}
