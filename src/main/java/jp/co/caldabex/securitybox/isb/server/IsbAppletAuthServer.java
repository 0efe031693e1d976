/*
 * Answers applet reachability probes over UDP on the configured applet port. The constructor binds
 * a non-blocking datagram channel and registers it with a selector for reads. run loops on that
 * selector. For each readable datagram, sendBack receives it, passes its text and the sender's IP
 * to an applet auth-mode manager, and replies OK or NG to the sender. The send and receive buffers
 * are fields reused for every datagram, so only the server thread may use them.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * JavaAppletからのUDPでの接続確認用クラス
 *
 */
public class IsbAppletAuthServer extends Thread {

	static Logger logger = Logger.getLogger(IsbAppletAuthServer.class.getName());
    private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
    private static boolean LOGGER_INFO = logger.isInfoEnabled();

    private Selector selector;
    private static int PORT = IsbConfig.getAppletPort(); 
    private static final int _BUFF_SIZE = 1024;
    /**
     * A datagram longer than the buffer is cut off by receive. This is why a completely full
     * buffer is treated as too long.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(_BUFF_SIZE);
    private ByteBuffer sndbuffer = ByteBuffer.allocate(_BUFF_SIZE);
    DatagramChannel _datagramChannel;
    
    private static final byte[] bOK = "OK".getBytes();	//通信ＯＫ(ISBと通信可能）
    private static final byte[] bNG = "NG".getBytes();	//通信ＮＧ(ISBと通信不可能）

    public IsbAppletAuthServer(){
        try{
            selector = SelectorProvider.provider().openSelector();
            _datagramChannel = SelectorProvider.provider().openDatagramChannel();
            // The channel must be non-blocking before it can be registered with a selector.
            _datagramChannel.configureBlocking(false);
            
            InetSocketAddress address = new InetSocketAddress(PORT);

            _datagramChannel.socket().bind(address);
            _datagramChannel.register(selector,SelectionKey.OP_READ);
        }catch(Exception ex){
            // A setup failure raises the global stop flag instead of throwing, so the constructor
            // always returns.
            logger.fatal("Constructor Error : " + ex.getMessage());
            IsbThreadInterrupt.interrupt();
        }
    }

    public void run(){
        try{
            // select blocks until a key is ready and never returns a negative count, so this loop
            // ends only through an exception.
            while(selector.select() >= 0){
                Set  readyKeys = selector.selectedKeys();
                Iterator keyIterator = readyKeys.iterator();  

                while(keyIterator.hasNext()){  
                    SelectionKey key = (SelectionKey) keyIterator.next();   
                    // The selector never removes handled keys from its selected set, so each one
                    // is removed by hand here; otherwise it would be handled again.
                    keyIterator.remove();   

                    if(key.isReadable()){   
                        DatagramChannel datagramChannel= (DatagramChannel) key.channel();    
                        sendBack(datagramChannel);
                    }else{
                        logger.warn("key.isReadable() else!");
                    }
                }
            }
        }catch(Exception e){
            logger.error("run Error : " + e.getMessage());
        }
    }

    private void sendBack(DatagramChannel datagramChannel){
        buffer.clear();
        try{
            // Connecting to the sender lets write address the reply. The finally block
            // disconnects, so the channel again accepts datagrams from any address.
            InetSocketAddress saddr = (InetSocketAddress)datagramChannel.receive(buffer);
            datagramChannel.connect(saddr);
            buffer.flip();

            if (LOGGER_DEBUG) logger.debug("buffer: position["+buffer.position()+"] limit["+buffer.limit()+"] capacity["+buffer.capacity()+"]");
            
            String sClientIp = saddr.getAddress().getHostAddress();
            String sRsvData = null;
            byte[] readByte;
            byte[] rtnMsg;//返信データ
            
            int iReadLen = buffer.limit();
            // For example, a 20-byte datagram gives limit 20 and is checked. A datagram of 1024
            // bytes or more fills the buffer, gives limit 1024 and gets NG without a check.
            if ( iReadLen < _BUFF_SIZE ){
                readByte = new byte[iReadLen];
                buffer.get( readByte );
                
                sRsvData = new String(readByte, 0, readByte.length);

                IsbAuthMgrFromAppletAuthMode isbAuthMgrFromAppletAuthMode = new IsbAuthMgrFromAppletAuthMode();
                
                isbAuthMgrFromAppletAuthMode.setReceiveData(sRsvData);
                if (isbAuthMgrFromAppletAuthMode.checkAuthClient(null,sClientIp,null,null,true)){
                    rtnMsg = bOK;
                    if (LOGGER_INFO) logger.info("ISB OK : " + sClientIp);
                }else{
                    rtnMsg = bNG;
                    logger.error("ISB NG : " + sClientIp);
                }
            }else{
                rtnMsg = bNG;	//バッファサイズ以上の場合はエラー
                logger.error("ISB NG : " + sClientIp);
            }

            sndbuffer.clear();
            // Copies the two-byte reply; flip then sets position 0 and limit 2 for write.
            for (int i = 0; i < rtnMsg.length; i++)
                sndbuffer.put(rtnMsg[i]);
            sndbuffer.flip();

            datagramChannel.write(sndbuffer);
            
        }catch(Exception ex){
            logger.error("sendBack err:"  + ex.getMessage());
        }finally {
            if (datagramChannel != null) {
                try {
                    datagramChannel.disconnect();
                } catch (IOException ioe) {}
            }
        }
    }
}
