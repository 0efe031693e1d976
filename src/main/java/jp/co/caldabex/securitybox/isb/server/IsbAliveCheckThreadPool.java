/*
 * Keeps one registry that maps each client IP to its running alive-check thread. setClient starts
 * a thread for an IP that is not yet registered. removeClient marks that IP's thread as deleted,
 * interrupts it unless the caller is itself a check thread, and drops the entry. Both lock the
 * table, so starting and removing the same IP never interleave. stopAll raises the global stop
 * flag, interrupts every registered thread and empties the table.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * JavaAppletからの接続確認を行っているＩＳＢスレッドを管理するためのクラス<p>
 * 確認スレッドの生成及び削除を行う<br>
 * シングルトン<br>
 * 生成＆削除のシンクロクラス<br>
 * @see IsbAliveCheckThread
 */
public final class IsbAliveCheckThreadPool {
	static Logger logger = Logger.getLogger(IsbAliveCheckThreadPool.class.getName());
    private static final boolean LOGGER_DEBUG = logger.isDebugEnabled();
    
    /**
     * Created lazily inside getInstance, which holds the class lock.
     */
    private static IsbAliveCheckThreadPool _IsbAliveCheckThreadPool;
    /**
     * Key is the client IP string, value is its IsbAliveCheckThread; while an entry exists there
     * is at most one thread per IP.
     */
    private Hashtable _ClientIpHashTable = null;

    /**
     * コンストラクタ
     */
    private IsbAliveCheckThreadPool() throws Exception {
        if (LOGGER_DEBUG) logger.debug("IsbAliveCheckThreadPool() Start");
        
        _ClientIpHashTable = new Hashtable();
    }

    /**
     * インスタンス生成
     * @return IsbAliveCheckThreadPool
     * @throws Exception
     */
    public static synchronized IsbAliveCheckThreadPool getInstance() throws Exception {
        try {
            if (_IsbAliveCheckThreadPool == null) {
                 _IsbAliveCheckThreadPool = new IsbAliveCheckThreadPool();
                 
            }
        }catch(Exception e){
            logger.fatal("IsbAliveCheckThread CreateInstance NG ErrorMsg=\"" + e.getMessage() + "\"",e);
            // A failed creation raises the global stop flag that the check threads poll, then
            // rethrows.
            IsbThreadInterrupt.interrupt();
            throw new Exception("IsbAliveCheckThreadPool CreateInstance NG ErrorMsg=\"" + e.getMessage() + "\"");
        }

        return _IsbAliveCheckThreadPool;
    }

    /**
     * 生成対象のIPアドレスの登録<br>
     * IsbAliveCheckThread(IPアドレス値)を生成及び実行する
     * @param clientIP IPアドレス値
     */
    public final void setClient(String clientIP) {
        if (LOGGER_DEBUG) logger.debug("setClient(" + clientIP+") Start");
        
        // A null or empty IP is logged and ignored.
        if (clientIP == null || clientIP.length() == 0){
            logger.error("setClient ClientIP Non");
            return;
        }
        
        synchronized(_ClientIpHashTable) {
            // For an IP that is already registered, the existing thread is kept and no second
            // checker starts.
            if (!_ClientIpHashTable.containsKey(clientIP)){
                try {
                    IsbAliveCheckThread aliveCheckThread = new IsbAliveCheckThread(clientIP);
                    // The thread is registered before it starts, so a removeClient for the same IP
                    // waiting on the lock will find it. If the constructor throws, nothing is
                    // registered.
                    _ClientIpHashTable.put(clientIP, aliveCheckThread);
                    
                    if (LOGGER_DEBUG) logger.debug("setClient OK ClientIP:" + clientIP);
                    aliveCheckThread.start();
                }catch(Exception e){
                    e.printStackTrace();
                }
                
            }else{
                logger.info("setClient Found ClientIP:" + clientIP);
            }
        }
    }

    /**
     * 削除対象のIPアドレスの登録<br>
     * IsbAliveCheckThread(IPアドレス値).interrupt()及び削除する<br>
     * @param clientIP IPアドレス値
     */
    public final void removeClient(String clientIP) {
        if (LOGGER_DEBUG) logger.debug("removeClient(" + clientIP+") Start");
        
        if (clientIP == null || clientIP.length() == 0){
            logger.error("setClient ClientIP Non:"+ clientIP);
            return;
        }

        synchronized(_ClientIpHashTable) {
            if (_ClientIpHashTable.containsKey(clientIP)){

                IsbAliveCheckThread aliveChkThread = (IsbAliveCheckThread)_ClientIpHashTable.get(clientIP);
                if (aliveChkThread == null) {
                    if (LOGGER_DEBUG)logger.debug("removeClient ThreadName(" + Thread.currentThread().getName() + ")interrupt ClientIP:"+ clientIP);
                    return;
                }
                // The flag is set before any interrupt, so the thread leaves its loop on waking
                // without deleting socket info.
                aliveChkThread.deleteUserZumi();

                // A caller whose name starts with the check-thread prefix only sets the flag, and
                // the target stops after its current sleep instead of at once.
                if (!Thread.currentThread().getName().startsWith("IsbAliveCheckThread")){
                    aliveChkThread.interrupt();   //確認スレッド以外から呼び出された時
                }else{
                    if (LOGGER_DEBUG) logger.debug("removeClient ThreadName("+Thread.currentThread().getName()+")No interrupt ClientIP:"+clientIP);
                }
                
                _ClientIpHashTable.remove(clientIP);
                
                if (LOGGER_DEBUG) logger.debug("removeClient OK ClientIP:"+clientIP);
            }
            else{
                logger.info("removeClient Not Found ClientIP:" + clientIP);
            }
        }
    }

    /**
     * 現在実行中の全確認スレッド停止
     */
    public final void stopAll() {
        logger.info("stopAll");
        // The global flag is raised first, so any check thread that wakes for another reason also
        // stops.
        IsbThreadInterrupt.interrupt();
        Enumeration en = _ClientIpHashTable.keys();

        synchronized(_ClientIpHashTable) {
            while(en.hasMoreElements()) {
                IsbAliveCheckThread aliveChkThread = (IsbAliveCheckThread)_ClientIpHashTable.get(en.nextElement());
                aliveChkThread.interrupt();
            }
            // Entries are dropped without waiting for the interrupted threads to finish.
            _ClientIpHashTable.clear();
         }
    }
}
