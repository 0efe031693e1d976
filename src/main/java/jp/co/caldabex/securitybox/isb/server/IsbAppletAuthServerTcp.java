/*
 * Answers the same applet probes over TCP on the applet port, with one request per connection. A
 * single selector watches the listening channel for accepts and each accepted channel for reads.
 * run sends accept events to accept, which registers the new client non-blocking for reads, and
 * read events to sendBack. sendBack reads once into the shared buffer, checks the text with an
 * applet auth-mode manager using the peer IP, writes OK or NG, and then always closes the
 * connection. An error in run raises the global stop flag.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * JavaAppletからのＴＣＰでの接続確認用クラス
 *
 */
public class IsbAppletAuthServerTcp extends Thread {

	static Logger logger = Logger.getLogger(IsbAppletAuthServer.class.getName());
	private static boolean LOGGER_DEBUG = logger.isDebugEnabled();
	private static boolean LOGGER_INFO = logger.isInfoEnabled();

    private ServerSocketChannel serverSocketChannel;
    private Selector selector;
    private static int PORT = IsbConfig.getAppletPort(); 

    private static final int _BUFF_SIZE = 1024;
    /**
     * Shared by all connections. Whatever a single read of at most 1024 bytes returns is taken as
     * the whole request.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(_BUFF_SIZE);
    private ByteBuffer sndbuffer = ByteBuffer.allocate(_BUFF_SIZE);

    private static final byte[] bOK = "OK".getBytes();	//通信ＯＫ
    private static final byte[] bNG = "NG".getBytes();	//通信ＮＧ

    public IsbAppletAuthServerTcp(){
        try{
            selector = SelectorProvider.provider().openSelector();
            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.configureBlocking(false);
            InetSocketAddress address = new InetSocketAddress(PORT);
            serverSocketChannel.socket().bind(address);
            // Only the listening channel is registered for accepts here; client channels are
            // registered for reads in accept.
            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        }catch(Exception ex){
            logger.fatal("Constructor Error : " + ex.getMessage());
            IsbThreadInterrupt.interrupt();
        }
    }

    public void run(){
    	if (LOGGER_DEBUG) logger.debug("IsbAppletAuthServerTcp Start");
    	
        try{
            // select blocks until at least one key is ready and never returns negative, so the
            // loop ends only through an exception.
            while(selector.select() >= 0){
                Set  readyKeys = selector.selectedKeys();
                Iterator keyIterator = readyKeys.iterator();
                while(keyIterator.hasNext()){
                    SelectionKey key = (SelectionKey) keyIterator.next();
                    // Handled keys are removed so that the next pass sees only new events.
                    keyIterator.remove();
                    if(key.isAcceptable()){              
                        ServerSocketChannel serverSocketChannel
                            = (ServerSocketChannel) key.channel();
                        accept(serverSocketChannel);
                    }else if(key.isReadable()){   
                        SocketChannel socketChannel
                            = (SocketChannel) key.channel();
                        sendBack(socketChannel);
                    }else{
                        logger.warn("key.isAcceptable() or key.isReadable() else!");
                    }
                }
            }
        }catch(Exception e){
            logger.fatal("run Error : " + e.getMessage());
            // Unlike the UDP server, an error here raises the global stop flag, which the
            // alive-check loops poll.
            IsbThreadInterrupt.interrupt();
        }
    }

    private void accept(ServerSocketChannel serverSocketChannel){
        try{
            SocketChannel socketChannel = serverSocketChannel.accept();
            // The accepted channel is made non-blocking before it is registered, as the selector
            // requires.
            socketChannel.configureBlocking(false);
            socketChannel.register(selector, SelectionKey.OP_READ);
            logger.info(socketChannel.socket().getInetAddress() + " connect.");
        }catch(IOException ioe){
            logger.error("accept err:" + ioe.getMessage());
        }
    }

    private void sendBack(SocketChannel socketChannel){
        buffer.clear();
        try{
            // A result of -1 means the peer closed without sending. Closing the channel also
            // cancels its selector key, so it is not selected again.
            if(socketChannel.read(buffer) < 0){
                try{
                    if (socketChannel != null)
                        socketChannel.close();
                } catch (IOException ioe) {}
                return;
            }

            buffer.flip();
            if (LOGGER_DEBUG) logger.debug("buffer: position["+buffer.position()+"] limit["+buffer.limit()+"] capacity["+buffer.capacity()+"]");
            
            String sClientIp = socketChannel.socket().getInetAddress().getHostAddress();
            String sRsvData = null;
            byte[] readByte;
            byte[] rtnMsg;  //返信データ
            
            int iReadLen = buffer.limit();
            // For example, a 30-byte request gives limit 30 and is checked. Exactly 1024 bytes
            // fill the buffer and get NG, because more data may have been left unread.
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
            	rtnMsg = bNG;   //バッファサイズ以上の場合はエラー
                logger.error("ISB NG : " + sClientIp);
            }

            sndbuffer.clear();
            for (int i = 0; i < rtnMsg.length; i++)
                sndbuffer.put(rtnMsg[i]);
            sndbuffer.flip();

            // On a non-blocking channel, a write may send fewer bytes than remain; the reply is
            // only two bytes.
            socketChannel.write(sndbuffer);
            
        }catch(Exception ioe){
            logger.error("sendBack err:"  + ioe.getMessage());
        }finally {
            // The channel is closed after every reply, empty read or error, so each connection
            // serves at most one request.
            try{
                if (socketChannel != null)
                    socketChannel.close();
            } catch (IOException ioe) {}
        }

    }

}
