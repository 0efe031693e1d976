/*
 * Stand-in for the maker's CommonException (jp.co.caldabex.util, not to be had): an exception with an error code.
 */
package jp.co.caldabex.util;

public class CommonException extends Exception {

    private String sErrorCode;

    public CommonException(String sErrorCode) {
        super(sErrorCode);
        this.sErrorCode = sErrorCode;
    }

    public String getErrorCode() {
        return sErrorCode;
    }
}
