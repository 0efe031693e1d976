/*
 * Stand-in for the maker's nanako RO_SCL (not to be had): a user's service control list
 * as NWAPI2.getSCL returns it.
 */
package jp.co.caldabex.nanako.common;

import java.util.Vector;

import jp.co.caldabex.util.CommonException;

public class RO_SCL {
    /** lines "proto ip startPort [endPort]" */
    public Vector serviceControl = new Vector();
    /** SCL number */
    public int group = -1;
    /** SCL name */
    public String isbGroupName = null;
    public boolean isUseInternet = false;
    /** true: the SCL is in force and the user is registered with ISB */
    public boolean isInvalid = false;
    /** empty error code when all is well */
    public CommonException exception = new CommonException("");
}
