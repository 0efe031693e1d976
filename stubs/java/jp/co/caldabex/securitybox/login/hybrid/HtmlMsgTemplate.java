/*
 * Stand-in for the maker's login module HtmlMsgTemplate (not to be had): the style block and
 * the panel table head and foot that the message pages sit in.
 */
package jp.co.caldabex.securitybox.login.hybrid;

import java.util.Locale;

public class HtmlMsgTemplate {

    public HtmlMsgTemplate(Locale locale) {
    }

    public String setCSSTemp() {
        return "<style type=\"text/css\">table.panel { border: 1px solid #5785AE; width: 400px; }</style>";
    }

    /** opens the panel table */
    public String setTblHeadImgTemp(int iType) {
        return "<table class=\"panel\" cellpadding=\"4\">";
    }

    /** closes the row the page opened and the panel table */
    public String setTblFootImgTemp(int iType) {
        return "</td></tr></table>";
    }
}
