/*
 * Stand-in for the maker's nanako NWAPI_DataManager (not to be had): holds the primary-stop flag
 * that the reflect API turns on and off, and logs each change.
 */
package jp.co.caldabex.nanako.api.data;

import org.apache.log4j.Logger;

public class NWAPI_DataManager {

    static Logger logger = Logger.getLogger(NWAPI_DataManager.class.getName());

    private static NWAPI_DataManager instance = new NWAPI_DataManager();

    private volatile boolean bPrimaryStop = false;

    public static NWAPI_DataManager getInstance() {
        return instance;
    }

    public void primaryStopFlagON() {
        bPrimaryStop = true;
        logger.info("primary stop flag: ON");
    }

    public void primaryStopFlagOFF() {
        bPrimaryStop = false;
        logger.info("primary stop flag: OFF");
    }
}
