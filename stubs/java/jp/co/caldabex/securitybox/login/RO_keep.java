/*
 * Stand-in for the maker's login module RO_keep (not to be had): the signed-in user, read from
 * the stand-in data file (nanako_data.properties). getLoginID() is null for an unknown id.
 */
package jp.co.caldabex.securitybox.login;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Properties;

import jp.co.caldabex.nanako.api.NWAPI2;

public class RO_keep implements Serializable {

    private String sLoginId;
    private int iGroupId = -1;
    private long lPswdterm = -1;
    private String sLastDT;
    private String sDateLock = "";
    private String sOrder;

    public RO_keep(String sLoginId, String sOrder) throws IOException {
        Properties data = NWAPI2.getData();
        this.sOrder = sOrder;
        if (data.getProperty(sLoginId + ".group") == null) {
            return;
        }
        this.sLoginId = sLoginId;
        this.iGroupId = Integer.parseInt(data.getProperty(sLoginId + ".group").trim());
        this.sLastDT = data.getProperty(sLoginId + ".lastLogin");
        if (data.getProperty(sLoginId + ".pswdTerm") != null) {
            this.lPswdterm = Timestamp.valueOf(data.getProperty(sLoginId + ".pswdTerm").trim()).getTime();
        }
        this.sDateLock = data.getProperty(sLoginId + ".dateLock", "");
    }

    public String getLoginID() { return sLoginId; }
    public int getGroupId() { return iGroupId; }
    /** password expiry (epoch ms), -1 = none */
    public long getPswdterm() { return lPswdterm; }
    /** last login, as java.sql.Timestamp text */
    public String getLastDT() { return sLastDT; }
    /** days left before the account locks, empty when none */
    public String getDateLock() { return sDateLock; }
    /** the login step */
    public String getOrder() { return sOrder; }
}
