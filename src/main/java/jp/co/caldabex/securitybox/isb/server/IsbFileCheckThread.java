/*
 * Watches a service-subnet file and a service-IP file, and reloads either one into
 * IsbServiceSubnet or IsbServiceIp when its modification time passes the last one loaded. Each
 * pass of run() checks both files and then sleeps for the configured interval. It stops when
 * IsbThreadInterrupt reports shutdown. A reload sets the service's reloading flag, clears and
 * refills its table while holding that table's monitor, records the timestamp, then clears the
 * flag.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class IsbFileCheckThread extends Thread {

    static Logger logger = Logger.getLogger(IsbFileCheckThread.class.getName());
    /**
     * Gates the extra debug output; it is false here, so none of those calls run, including the
     * unreadable-IP message.
     */
    private static boolean LOGGER_DEBUG = false;
    private static boolean LOGGER_INFO  = logger.isInfoEnabled() ;

    /**
     * Timestamps of the last loaded versions, static and volatile so every instance shares them;
     * starting at 0 means the first pass loads any readable file whose lastModified is above 0.
     */
    private static volatile long lSubnetFileLastModified = 0;
    private static volatile long lIpFileLastModified = 0;

    private File fSubnetConfFile = null;
    private File fIpConfFile = null;
    private int iCheckInterval;

    /**
     * Only stores the arguments; new File throws NullPointerException on a null path, which is
     * logged and rethrown.
     */
    public IsbFileCheckThread(String sSubnetConfFile, String sIpConfFile, int iInterval) throws Exception{
        try {
            iCheckInterval = iInterval;
            fSubnetConfFile = new File(sSubnetConfFile);
            fIpConfFile = new File(sIpConfFile);
        } catch(Exception e) {
            logger.fatal("Exception on creating thread." + e.getMessage());
            if (LOGGER_DEBUG) { IsbDebug.fatal("Exception on creating thread." + e.getMessage()); }
            e.printStackTrace();
            throw e;
        }
        setName("IsbFileCheckThread");

    }

    @Override
    public void run() {
        if (LOGGER_DEBUG) { logger.debug("IsbFileCheckThread : start "); }
        try {
            while(!IsbThreadInterrupt.isInterrupted()){
                if (LOGGER_DEBUG) { IsbDebug.debug(new Date().toString() + " IsbFileCheckThread checked."); }

                // Subnet check
                if (fSubnetConfFile.canRead()) {
                    long lCheckSubnetFileModifyTime = fSubnetConfFile.lastModified();
                    // Strict less-than: with 0 stored and a file time of 1700000000000 the file
                    // reloads, the next pass sees equal values and skips, and a file whose time
                    // goes backwards is not reloaded.
                    if ( lSubnetFileLastModified < lCheckSubnetFileModifyTime ) {
                        if (LOGGER_DEBUG) { IsbDebug.debug("Subnet file Modified."); }
                        IsbServiceSubnet.setReloading(true);
                        Vector vLock = IsbServiceSubnet.getSubnetVector();
                        // Code that synchronizes on this same vector waits until the clear and
                        // refill finish, so it never sees a half-loaded list.
                        synchronized(vLock) {
                            IsbServiceSubnet.resetSubnet();
                            Vector vSubnets = IsbSystem.getServiceSubnetList(fSubnetConfFile);
                            for (int i=0;i<vSubnets.size();i++){
                                String sLine = (String)vSubnets.elementAt(i);
                                IsbServiceSubnet.putSubnet(sLine);
                            }
                        }
                        // Recorded only after a complete load; if loading throws, the old time
                        // stays and control goes to the catch below.
                        lSubnetFileLastModified = lCheckSubnetFileModifyTime;
                        IsbServiceSubnet.setReloading(false);
                    }
                } else {
                    IsbDebug.error("Subnet file can't read.");
                }

                // IP check
                if (fIpConfFile.canRead()) {
                    long lCheckIpFileModifyTime = fIpConfFile.lastModified();
                    if ( lIpFileLastModified < lCheckIpFileModifyTime ) {
                        if (LOGGER_DEBUG) { IsbDebug.debug("IP file Modified."); }
                        IsbServiceIp.setReloading(true);
                        Hashtable hLock = IsbServiceIp.getIpList();
                        synchronized(hLock){
                            IsbServiceIp.resetIp();
                            Vector vIps = IsbSystem.getServiceIpList(fIpConfFile);
                            for (int i=0;i<vIps.size();i++){
                                String sLine = (String)vIps.elementAt(i);
                                IsbServiceIp.putIp(sLine);
                            }
                        }
                        lIpFileLastModified = lCheckIpFileModifyTime;
                        IsbServiceIp.setReloading(false);
                    }
                } else {
                    if (LOGGER_DEBUG) {IsbDebug.error("IP file can't read.");}
                }
                Thread.yield();
                if (LOGGER_DEBUG) { IsbDebug.debug("IsbFileCheckThread yield"); }
                // The interval is in milliseconds; a negative value throws
                // IllegalArgumentException, which ends the loop through the catch, as an
                // interrupted sleep does.
                Thread.sleep(iCheckInterval);
            }
        } catch (Exception e) {
            // Any exception stops file checking for good and calls IsbThreadInterrupt.interrupt();
            // IsbMain.main leaves its wait loop once IsbThreadInterrupt.isInterrupted() is true.
            logger.fatal("Exception on running thread.");
            e.printStackTrace();
            try {
                IsbThreadInterrupt.interrupt();
            } catch(SecurityException se) {
                se.printStackTrace();
            }
        }

    }
}
