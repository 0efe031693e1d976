/*
 * Stand-in for the maker's nanako CNSTD constants (not to be had).
 */
package jp.co.caldabex.nanako.common;

public class CNSTD {
    /** base name of nanako's message bundle */
    public static final String MSG_BASE_NAME = "msg/nanako";
}
