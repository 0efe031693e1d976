/*
 * Stand-in for the maker's nanako MessageBundle (not to be had): looks a key up in the named
 * resource bundles in order (a base name with no file is skipped). getMessage escapes the text
 * for HTML, getNonEscapeMessage does not.
 */
package jp.co.caldabex.nanako.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle {

    private List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();

    public MessageBundle(String[] baseNames, Locale locale) {
        for (int i = 0; i < baseNames.length; i++) {
            try {
                bundles.add(ResourceBundle.getBundle(baseNames[i], locale));
            } catch (MissingResourceException e) {
                // no file for this base name
            }
        }
    }

    public String getNonEscapeMessage(String sKey) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(sKey)) {
                return bundle.getString(sKey);
            }
        }
        throw new MissingResourceException("no message: " + sKey, getClass().getName(), sKey);
    }

    public String getMessage(String sKey) {
        return escape(getNonEscapeMessage(sKey));
    }

    public String getMessage(String sKey, String sArg) {
        return MessageFormat.format(getMessage(sKey), escape(sArg));
    }

    /** the argument, escaped, goes between the two tags */
    public String getInsertTagMessage(String sKey, String sArg, String sStartTag, String sEndTag) {
        return MessageFormat.format(getMessage(sKey), sStartTag + escape(sArg) + sEndTag);
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
