/*
 * Stand-in for the maker's TimeStamp (jp.co.caldabex.util, not to be had): notes labelled times
 * (at most the given count) and logs them, with the milliseconds since the first, at the given level.
 */
package jp.co.caldabex.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TimeStamp {

    static Logger logger = Logger.getLogger(TimeStamp.class.getName());

    private Level level;
    private int iMax;
    private List<String> labels = new ArrayList<String>();
    private List<Long> times = new ArrayList<Long>();

    public TimeStamp(Level level, int iMax) {
        this.level = level;
        this.iMax = iMax;
    }

    public void add(String sLabel) {
        if (labels.size() < iMax) {
            labels.add(sLabel);
            times.add(Long.valueOf(System.currentTimeMillis()));
        }
    }

    public void out() {
        for (int i = 0; i < labels.size(); i++) {
            logger.log(level, labels.get(i) + " : " + (times.get(i).longValue() - times.get(0).longValue()) + "ms");
        }
    }
}
