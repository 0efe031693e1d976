/*
 * Stand-in for the maker's nanako RO_NEWS (not to be had): the news as NWAPI2.getNews returns it.
 */
package jp.co.caldabex.nanako.common;

public class RO_NEWS {
    /** the headline first, then the news lines */
    public String[] newsData = new String[0];
}
