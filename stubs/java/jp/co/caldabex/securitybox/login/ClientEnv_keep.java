/*
 * Stand-in for the maker's login module ClientEnv_keep (not to be had): the client's display
 * settings, here the images under the web app's /img/ and fixed panel sizes.
 */
package jp.co.caldabex.securitybox.login;

import java.io.Serializable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ClientEnv_keep implements Serializable {

    private Properties props = new Properties();

    public ClientEnv_keep(HttpServletRequest req) {
        props.setProperty("IMG_BASE", req.getContextPath() + "/img/");
        props.setProperty("HEAD_pln_W", "400");
        props.setProperty("HEAD_pln_H", "40");
        props.setProperty("MAIN_pln_W", "400");
        props.setProperty("MAIN_pln_H", "200");
    }

    public String getProperty(String sName) {
        return props.getProperty(sName, "");
    }
}
