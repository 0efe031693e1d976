/*
 * Stand-in for the maker's nanako LogManager (not to be had): writeAccessLogSrv appends one
 * comma-separated line per call to the access log file target/isb_access.log.
 */
package jp.co.caldabex.nanako.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Timestamp;

import jp.co.caldabex.util.CommonException;

public class LogManager {

    public static final String ACCESS_LOG_FILE = "target/isb_access.log";

    public static synchronized void writeAccessLogSrv(Timestamp time, String sModule, String sId, int iGroupId,
            String sIp, String sAction, String sStatus, String sOther) throws CommonException {
        File file = new File(ACCESS_LOG_FILE);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try {
            Writer wr = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                wr.write(time + "," + sModule + "," + sId + "," + iGroupId + "," + sIp + ","
                        + sAction + "," + sStatus + "," + sOther + "\n");
            } finally {
                wr.close();
            }
        } catch (IOException e) {
            throw new CommonException("LOG_WRITE_ERROR: " + e.getMessage());
        }
    }
}
