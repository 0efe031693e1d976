/*
 * A process-wide one-way stop flag: once interrupt() is called, isInterrupted() stays true.
 */
package jp.co.caldabex.securitybox.isb.server;

class IsbThreadInterrupt {
    /**
     * volatile, so a set made by one thread is seen by loops polling on other threads.
     */
    private static volatile boolean bInterrupted = false;
    
    public static boolean isInterrupted() {
        return bInterrupted;
    }
    
    public static void interrupt() {
        bInterrupted = true;
    }
}
