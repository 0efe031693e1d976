/*
 * Stand-in for the maker's NWAPI2, the client of the nanako management server (not to be had).
 * Users, their service control lists (SCL) and the news are read from the stand-in data file
 * nanako_data.properties (stubs/resources) on every call.
 */
package jp.co.caldabex.nanako.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

import jp.co.caldabex.nanako.common.RO_NEWS;
import jp.co.caldabex.nanako.common.RO_SCL;
import jp.co.caldabex.util.CommonException;

public class NWAPI2 {

    /** the stand-in data file, on the class path */
    public static final String DATA_FILE = "nanako_data.properties";

    /** error code of an unknown login id */
    public static final String EC_USER_NOT_FOUND = "NW_EC_USER_NOT_FOUND";

    /** reads the stand-in data file */
    public static Properties getData() throws IOException {
        InputStream in = NWAPI2.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException(DATA_FILE + " not found");
        }
        Properties data = new Properties();
        try {
            data.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        return data;
    }

    public RO_SCL getSCL(String sLoginId) throws IOException {
        Properties data = getData();
        RO_SCL ro = new RO_SCL();
        String sGroup = data.getProperty(sLoginId + ".group");
        if (sGroup == null) {
            ro.exception = new CommonException(EC_USER_NOT_FOUND);
            return ro;
        }
        ro.group = Integer.parseInt(sGroup.trim());
        ro.isbGroupName = data.getProperty(sLoginId + ".scl.name");
        ro.isInvalid = Boolean.valueOf(data.getProperty(sLoginId + ".scl.isInvalid")).booleanValue();
        ro.isUseInternet = Boolean.valueOf(data.getProperty(sLoginId + ".scl.useInternet")).booleanValue();
        StringTokenizer st = new StringTokenizer(data.getProperty(sLoginId + ".scl.services", ""), ";");
        while (st.hasMoreTokens()) {
            ro.serviceControl.add(st.nextToken().trim());
        }
        return ro;
    }

    public RO_NEWS getNews(String sLoginId) throws IOException {
        Properties data = getData();
        int iCount = 0;
        while (data.getProperty("news." + iCount) != null) {
            iCount++;
        }
        RO_NEWS ro = new RO_NEWS();
        ro.newsData = new String[iCount];
        for (int i = 0; i < iCount; i++) {
            ro.newsData[i] = data.getProperty("news." + i);
        }
        return ro;
    }
}
