/*
 * Stand-in for the maker's login module LoginPanelDesign (not to be had): the login panel design,
 * read from the design file login_design.properties (stubs/resources); reload() reads it again.
 */
package jp.co.caldabex.securitybox.login;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LoginPanelDesign {

    static Logger logger = Logger.getLogger(LoginPanelDesign.class.getName());

    public static final String DESIGN_FILE = "login_design.properties";

    private static LoginPanelDesign instance = new LoginPanelDesign();

    private volatile Properties design = new Properties();

    private LoginPanelDesign() {
        reload();
    }

    public static LoginPanelDesign GetInstance() {
        return instance;
    }

    public String GetDesignID() {
        return getProperty("DESIGN_ID");
    }

    /** never null: "" when the design has no such property */
    public String getProperty(String sName) {
        return design.getProperty(sName, "");
    }

    public void reload() {
        Properties newDesign = new Properties();
        try {
            InputStream in = LoginPanelDesign.class.getClassLoader().getResourceAsStream(DESIGN_FILE);
            try {
                newDesign.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            logger.error("design file not read: " + e);
        }
        design = newDesign;
        logger.info("login design loaded: " + GetDesignID());
    }
}
