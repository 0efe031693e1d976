/*
 * Checks that a logged-in client is still present by sending a challenge encrypted with that
 * user's own key over the user's socket and checking the reply. setClient must run first to bind
 * the client IP and look up its socket info. checkAuthClient then applies the login time limits,
 * wraps the socket streams on first use and runs one challenge round in checkAuthMode. Timeouts
 * and wrong replies raise a consecutive error count that shortens the next check interval, and the
 * check fails once that count exceeds the configured maximum. Once a user is found, a failure
 * closes the streams and socket and clears the bound state, so later calls return false until
 * setClient runs again.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * ISB
 * 存在認証（アプレット　ログイン）。
 */
public class IsbAuthMgrSeizonAuthMode extends IsbAuthMgrAbstract
{

    /**
     * Loaded once in the static block; it is both the interval after a clean round and the base
     * that calcNextIntervalTime divides when errors occur.
     */
    private static final int    _CHECK_INTERVAL_TIME;   // 通信成功時（エラー無し）のクライアントの検査間隔
    /**
     * Compared with ">", so this many consecutive failures are tolerated and the next one fails
     * the check.
     */
    private static int          _MaxErrorCount;         // 最大エラー許可数
    /**
     * Used as the read timeout for each extra read in the retry loop of checkAuthMode.
     */
    private static int          _RetryRecvTimeout;      // エラー時の、検査間隔(msec)
                                                        // ＝エラーが発生したときの、Recv待ち時間。
                                                        // ＝この時間がDelayとなる。
    private static final int    _MAX_RECV_LEN = 1024;   // 受信データの最大サイズ
    // 存在検査用
    private String          _ClientIp;
    /**
     * Set by setClient and cleared by the close routine at the end of the file.
     */
    private IsbSocketMgr    _SockMgr;
    private IsbUserSocketInfo _UserInfo;
    private String          _UserInfoKeyLine;

    // 存在通信用メンバ
    private Socket          _Sock;
    /**
     * Built lazily from _Sock in checkAuthClient and reused across checks; set back to null when
     * the connection is closed so it is rebuilt for a new socket.
     */
    private DataOutputStream _Dos = null;
    private DataInputStream _Dis = null;

    // 存在検査に使用するメンバ
    private int _nowCheckIntervalTime = 5 * 1000;       //  存在検査間隔(msec)
    /**
     * Reset to 0 by any correct reply; it also drives the interval calculation.
     */
    private int _nowErrorCount = 0;                     //  存在検査の連続エラー数
    private String _ErrMessage = null;                  //  エラー時のメッセージ

    /**
     * Replaces the 5-second field default with the configured interval.
     */
    public IsbAuthMgrSeizonAuthMode()
    {
        //存在検査間隔(msec)は、設定値
        _nowCheckIntervalTime = _CHECK_INTERVAL_TIME;
    }

    /**
     * With a null or empty IP, _ClientIp keeps any earlier value but the lookups are cleared, so
     * checkAuthClient then fails at its missing-IP or unregistered-user check.
     */
    void setClient(String sSrcIp)
    {
        if (sSrcIp == null || sSrcIp.equals("")) {
            logger.error("setClient ClientIp non!!");
            _SockMgr = null;
            _UserInfo = null;
            _UserInfoKeyLine = null;
        }
        else {
            _ClientIp = sSrcIp;
            _SockMgr = IsbSocketMgr.getInstance();
            // For an unregistered IP, _UserInfo becomes null and _UserInfoKeyLine keeps its old
            // value; checkAuthClient rejects the client before the key is used.
            _UserInfo = _SockMgr.getUserSocketInfo(sSrcIp);
            if (_UserInfo != null){
                _UserInfoKeyLine = _UserInfo.getKeyLine();
            }
        }
    }

    public final int getNowCheckIntervalTime()
    {
        return _nowCheckIntervalTime;
    }

    public final int getNowErrorCount()
    {
        return _nowErrorCount;
    }

    public final String getErrorMessage()
    {
        return _ErrMessage;
    }

    /**
     * abstractメンバの実装。
     * チェックを行う前とコネクジョンクローズ時に呼び出すことを想定。
     *
     * @param sProtocol: 使用しない
     * @param sSrcIp :　使用しない
     * @param sDstIp :　使用しない
     * @param sDstPort: 使用しない
     * @param bCheck: 使用しない
     *
     * @return true=検査成功（認証がとれている）、false=検査失敗
     */
    @Override
    public final boolean checkAuthClient(String sProtocol, String sSrcIp,
                            String sDstIp, String sDstPort,
                            boolean bCheck) throws Exception
    {
        // All parameters are ignored; the check depends only on the state bound by setClient.
        if (_ClientIp == null || _ClientIp.equals("")) {
            //設定もれ＝システム設定エラー。
            logger.error("checkAuthClient ClientIp NG : Non");
            //無効とする。
            return false;
        }

        if (_UserInfo == null) {
            logger.error("checkAuthClient requested ip is unregistered: " + _ClientIp);
            if (LOGGER_DEBUG)
                IsbDebug.error("checkAuthClient requested ip is unregistered: " + _ClientIp);
            //無効とする。
            return false;
        }

        // The socket is taken from the user info only once and then kept until the connection is
        // closed.
        if (_Sock == null) {
            _Sock = _UserInfo.getUserSocket();
            // No socket yet means the client has not connected for checks, so the check passes
            // unless the login wait has timed out.
            if (_Sock == null) {
                //ログインロックチェック
                if (isAppletLoginTimeOutOver(_ClientIp, _UserInfo.getLoginTime())) {
                    logger.error("checkAuthClient EXISTENCE_VERIFI NG : " + _ClientIp);
                    createErrorMessage(IsbLogMsg.ISB_LOGMSG_LOGIN_TIMEOUT);
                    atoShimatu();
                    return false;
                }
                else
                    return true;        //Socketが未生成のため、存在チェックしない。
            }
        }

        // 最大ログイン時間のチェック
        if (isMaxLoginTimeOutOver(_ClientIp, _UserInfo.getLoginTime())) {
            // This limit is checked before any traffic, so an over-long session fails even if the
            // client would still answer.
            createErrorMessage(IsbLogMsg.ISB_LOGMSG_MAX_LOGIN_TIME_OVER);
            atoShimatu();
            return false;
        }

        //
        // チェックを行う
        //
        if (_Dos == null) {
            // Output is buffered, so Send must flush after each frame.
            _Dos = new DataOutputStream(new BufferedOutputStream(_Sock.getOutputStream()));
        }
        if (_Dis == null) {
            _Dis = new DataInputStream(new BufferedInputStream(_Sock.getInputStream()));
        }

        // Only a false result closes the connection here; a tolerated timeout returns true and
        // keeps the socket open.
        boolean bres = checkAuthMode();
        if (!bres) {
            //失敗したときは、この時点でコネクションをクローズする。
            atoShimatu();
        }

        return bres;
    }


    /**
     * 存在検査とエラー時の処理を行う。
     *
     * @return true=エラーは許容範囲内である、False=エラーが許容範囲を超えているので、検査失敗とする。
     */
    private boolean checkAuthMode()
    {
        // The finally block recomputes the next interval after every round, including failed ones
        // and ones that end by exception.
        try {
            //
            // チェレンジ番号を作成
            //
            String sChallengeCode = IsbRandom.getOnetimeChallengeCode();
            // Local failures to build the challenge are reported with the same no-response message
            // as a silent client.
            if (sChallengeCode == null || sChallengeCode.equals("")) {
                logger.error("checkAuthMode creates ChallengeCode NG : " + _ClientIp);
                createErrorMessage(IsbLogMsg.ISB_LOGMSG_NO_USER_RESPONSE);
                return false;
            }

            //
            // 暗号化
            //
            String sSendChallenge = createSendData(sChallengeCode);
            if (sSendChallenge == null || sSendChallenge.equals("")) {
                logger.error("checkAuthMode createSendData NG : " + _ClientIp);
                createErrorMessage(IsbLogMsg.ISB_LOGMSG_NO_USER_RESPONSE);
                return false;
            }

            // Stays null if the send or receive throws, so checkData is reached only after a
            // successful Recv.
            String sResponce = null;

            //
            // 送受信
            //
            //ログインを行ったユーザでないとレスポンスは合わないので、個別の鍵で暗号化した
            //ユニークキーを送信し応答を確認
            //

            try {
                //送信
                Send(_Dos, sSendChallenge);

                //受信（有効時間あり）
                sResponce = Recv(_Dis, _iAuthTimeout);
            }
            catch (SocketTimeoutException e) {
                //
                //Socket Timeout Exception の場合のみ、エラー数の加算を行い
                //エラー数が閾値以下の場合は、次の検査から遅らせるための処理を行う。
                //
                _nowErrorCount++;

                // Example with a maximum of 3: timeouts one to three log a warning and return
                // true, and the fourth returns false. In both cases the error message is set, so
                // getErrorMessage can be non-null after a passing check.
                if (_nowErrorCount > _MaxErrorCount) {
                    //エラーのになる
                    logger.error("checkAuthMode no responce from : " + _ClientIp + ", err num(" + _nowErrorCount + ")");
                    createErrorMessage(IsbLogMsg.ISB_LOGMSG_NO_USER_RESPONSE);
                    return false;
                }

                //ログの作成
                logger.warn("checkAuthMode no responce from : " + _ClientIp + ", err num(" + _nowErrorCount + ")");
                createErrorMessage(IsbLogMsg.ISB_LOGMSG_NO_USER_RESPONSE);
                return true;
            }

            // 応答チェック
            if (checkData(_ClientIp, _UserInfoKeyLine, sChallengeCode, sResponce)) {
                // A correct reply clears all earlier failures, so the next interval returns to the
                // full configured value.
                _nowErrorCount = 0;     //エラーカウントを0にして戻る。
                return true;
            }


            //
            //なんらかのエラーなので、再度、リトライしてみる
            //
            if (_nowErrorCount == 0) {
                // With no earlier timeouts there is no queued reply to skip past, so a wrong reply
                // fails at once without retry.
                createErrorMessage(IsbLogMsg.ISB_LOGMSG_INVALID_USER_RESPONSE);
              return false;
            }

            // Replies to earlier timed-out challenges are never read, so a late one may still be
            // queued ahead of the current answer. The loop reads up to _nowErrorCount further
            // messages (for example, two after two timeouts) and checks each against the current
            // challenge.
            logger.warn("checkAuthMode RetryRecved Start from : " + _ClientIp + ", err num(" + _nowErrorCount + ")");
            // 最後にエラーになったときのエラー数分まで、待ち時間(_RetryRecvTimeout)待って繰り返す。
            for (int i = 0; i < _nowErrorCount; i++) {
                //受信（有効時間あり）
                try {
                    sResponce = Recv(_Dis, _RetryRecvTimeout);
                }
                catch (SocketTimeoutException e) {
                    //リトライでも応答がないので、下でエラー数を加算する。
                    logger.warn("checkAuthMode RetryRecved no responce from : " + _ClientIp + ", err num(" + _nowErrorCount + ")");
                    // A silent retry ends the loop early; the failure is then counted below like a
                    // wrong reply.
                    break;
                }
                // 応答チェック
                if (checkData(_ClientIp, _UserInfoKeyLine, sChallengeCode, sResponce)) {
                    _nowErrorCount = 0;     //エラーカウントを0にして戻る。
                    return true;
                }
            }
            //正しい応答がなかったので、エラー数を加算する。
            //規定回数以内には、戻る可能性があるため、エラーにはしない。
            _nowErrorCount++;
            // A wrong reply after earlier timeouts is tolerated until the count passes the
            // maximum, just like a timeout.
            if (_nowErrorCount > _MaxErrorCount) {
                createErrorMessage(IsbLogMsg.ISB_LOGMSG_INVALID_USER_RESPONSE);
                return false;
            }
            return true;

        }
        catch (SocketException se) {
            // These catches are ordered from most to least specific, because SocketException is an
            // IOException. Any of them fails the round and leaves closing to checkAuthClient.
            createErrorMessage(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED);
            logger.info("checkAuthMode SocketException from : " + _ClientIp + " (" + se.getMessage() + "), err num(" + _nowErrorCount + ")");
            //失敗エラーとして返す。呼び出し元で、ソケットのクローズ処理を行う。
            return false;
        }
        catch (IOException ie) {
            createErrorMessage(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED);
            logger.info("checkAuthMode SocketClose from : " + _ClientIp + " (" + ie.getMessage() + "), err num(" + _nowErrorCount + ")");
            //失敗エラーとして返す。呼び出し元で、ソケットのクローズ処理を行う。
            return false;
        }
        catch (Exception e) {
            createErrorMessage(IsbLogMsg.ISB_LOGMSG_USER_SOCKET_CLOSED);
            logger.info("checkAuthMode SocketClose from : " + _ClientIp + " (" + e.getMessage() + "), err num(" + _nowErrorCount + ")");
            //失敗エラーとして返す。呼び出し元で、ソケットのクローズ処理を行う。
            return false;
        }
        finally{
            //次回の検査間隔を算出
            _nowCheckIntervalTime = calcNextIntervalTime();
        }
    }


    /**
     * 送信データ作成
     *
     * @param challengeCode
     * @return 暗号化したチャレンジ番号。失敗時はnull
     */
    private final String createSendData(String challengeCode)
    {
        // Returning null makes checkAuthMode fail the round with the no-response message.
        if (_UserInfoKeyLine == null) {
            logger.error("createSendData KeyLine null");
            return null;
        }
        String sSendChallenge = null;
        try {
            // The challenge is encrypted with the per-user key line, so only a client holding that
            // key can produce a reply that checkData accepts.
            IsbCrypt isbCrypt = new IsbCrypt();
            //ユーザの個別暗号化鍵で、チェレンジ番号を暗号化
            sSendChallenge = isbCrypt.crypt(_UserInfoKeyLine, challengeCode);
        }
        catch (Exception e) {
            logger.error("createSendData Exception(" + e.getMessage() + ")");
            //ここに来ることはないとも言い切れないので、エラーとして処理する。
            return null;
        }
        return sSendChallenge;
    }


    /**
     * Writes one frame: a 4-byte big-endian length from writeInt, then the string bytes in the
     * platform default charset, which Recv reads back the same way.
     */
    private void Send(DataOutputStream _Dos, String sSendChallenge)
        throws IOException
    {
        try {
            //サイズ、データ送出
            _Dos.writeInt(sSendChallenge.getBytes().length);
            _Dos.write(sSendChallenge.getBytes());
            _Dos.flush();
        }
        catch (IOException e) {
            // Rethrowing as a plain IOException makes checkAuthMode treat a send failure as a
            // closed socket.
            logger.debug("SendData IOException from : " + _ClientIp + " (" + e.getMessage() + ")");
            //失敗エラーとして返す。呼び出し元で、ソケットのクローズ処理を行う。
            throw new IOException(e.getMessage());
        }
    }


    /**
     * サーバーでの受信処理。
     * サイズ指定を行い、指定サイズ分を受信。
     * サイズなら終わっていたら読み込み動作はストップする。
     *
     * @param _Dis
     * @return
     */
    private String Recv(DataInputStream _Dis, int timeOut)
        throws SocketTimeoutException, IOException
    {
        // Setting SO_TIMEOUT makes readInt and read throw SocketTimeoutException after timeOut ms.
        // The finally block restores 0, which means no timeout, so the limit does not carry into
        // later use of the socket.
        try {
            //受信タイムアウト指定
            setSocketTimeout(timeOut);

            //サイズ読み込み
            while ( _Dis.available() < 0 ) {
                Thread.sleep(1);
            }
            int iReadLen = _Dis.readInt();
            // Lengths outside 0 to 1024 are rejected; for example, 2000 raises an IOException,
            // which ends the check as a closed socket. A length of 0 yields an empty string.
            if (iReadLen < 0 || iReadLen > _MAX_RECV_LEN) {
                throw new IOException("invalid data length: " + iReadLen);
            }

            byte[] byRecv = new byte[iReadLen];

            //ここで、バイナリデータを読込むが、ついてにOFFは発生しないとする。
            //Exceptionが発生した場合、SocketTimeoutException後もOFFにはならないとする。
            //（この場合、この直後の読み込みは異常となる可能性があることを示す）

            // 全バイト読み込むまで、ループ。
            int iRecvCnt = 0;
            // read may return fewer bytes than asked, so the loop advances the offset until
            // iReadLen bytes have arrived; -1 means the stream ended mid-frame.
            while (iRecvCnt < iReadLen) {
                int iRead = _Dis.read(byRecv, iRecvCnt, iReadLen - iRecvCnt);
                if (iRead == -1) {
                    throw new IOException("data read failed");
                }
                iRecvCnt += iRead;
            }

            //読み取ったデータを文字列に変換し、戻す。
            //（Stringデータなので、この奥の形に変換してもいいはず）
            return new String(byRecv);
        }
        catch (SocketTimeoutException ste) {
            //
            // タイムアウトのExceptionを再Throwする。
            // 後続の検査処理で、すべてIOExceptionで済むなら、そっちにするように。
            // エラーカウントの加算判断は、「＜」か「＜＝」かの差
            logger.debug("RecvData SocketTimeoutException from : " + _ClientIp + " (" + ste.getMessage() + ")");
            // Caught before InterruptedIOException, of which it is a subclass, and rethrown as a
            // timeout so the caller counts an error instead of closing.
            throw new SocketTimeoutException(ste.getMessage());
        }
        catch (InterruptedIOException ioee) {
             //タイムアウト方向で行く。
            logger.debug("RecvData InterruptedIOException from : " + _ClientIp + " (" + ioee.getMessage() + ")");
            // Other interrupted reads, and thread interruption below, are also reported as
            // timeouts so they are tolerated up to the error limit.
            throw new SocketTimeoutException(ioee.getMessage());
        }
        catch (InterruptedException e) {
            logger.debug("RecvData InterruptedException from : " + _ClientIp + " (" + e.getMessage() + ")");
            throw new SocketTimeoutException(e.getMessage());
        }
        catch (EOFException eofe) {     //読み込むデータが無い
            // Must come before the IOException catch because it is a subclass; the peer closing
            // mid-frame fails the round.
            logger.debug("RecvData EOFException from : " + _ClientIp + " (" + eofe.getMessage() + ")");
            //もとのエラーと同じまま処理してみる。
            throw new IOException(eofe.getMessage());
        }
        catch (NullPointerException noe) {  //_Dis がnullの場合。
            // A null stream is reported as a plain IOException, so the caller treats it as a
            // closed socket.
            logger.debug("RecvData NullPointerException from : " + _ClientIp);
            throw new IOException("RecvData NullPointerException");
        }
        catch (IOException ioe) {
            logger.debug("RecvData IOException from : " + _ClientIp + " (" + ioe.getMessage() + ")");
            //失敗エラーとして返す。呼び出し元で、ソケットのクローズ処理を行う。
            throw ioe;
        }
        catch (Exception e) {
            logger.debug("RecvData Exception  from : " + _ClientIp + " (" + e.getMessage() + ")");
            //あんまり上がってこないとは思うが、IOExceptionとして処理する。
            throw new IOException(e.getMessage());
        }
        finally {
            //受信タイムアウトには、０を設定
            setSocketTimeout(0);
        }
    }


    /**
     * 次の閾値（存在検査間隔）を算出する。
     * エラーがある場合、_CHECK_INTERVAL_TIME を (_nowErrorCount + 1) で割った値とする。
     *
     * @return 次の閾値を返す。
     */
    private int calcNextIntervalTime()
    {
        // Example with a 60000 ms base: one error gives 30000 and two give 20000. Twenty errors
        // give 2857, which is raised to the 5000 ms floor.
        if (_nowErrorCount <= 0)
            return _CHECK_INTERVAL_TIME;

        int iTime = _CHECK_INTERVAL_TIME / (_nowErrorCount + 1);
        //最小値は5秒にしておく
        if (iTime < (5 * 1000))
            iTime = (5 * 1000);

        logger.debug("calcNextIntervalTime(IP:" + _ClientIp + ", CHECK_INTERVAL_TIME(" + _CHECK_INTERVAL_TIME + ") / ( NowErrorCount(" + _nowErrorCount + ") + 1 )=" + iTime + ")");

        return iTime;
    }

    private void createErrorMessage(String message)
    {
        // Stores the text looked up for the message key; nothing clears it, so it keeps the
        // message from the last failure or warning.
        _ErrMessage = IsbLogMsg.getLogMsg(message);
    }

    /**
     * ソケットのタイムアウト設定をする
     *
     * @param timeout
     */
    private void setSocketTimeout(int timeout)
    {
        // Does nothing when no socket is bound; a failure to set the timeout is only logged, and
        // the read then runs with the socket's previous timeout.
        if (_Sock == null)
            return;

        //タイムアウトを設定
        try
        {
            _Sock.setSoTimeout(timeout);
        }
        catch (SocketException e)
        {
            logger.error("setSocketTimeout SocketException( IP:" + _ClientIp + "," + e.getMessage() + ")");
        }
    }

    /**
     * コネクションのクローズ処理
     *
     */
    private void atoShimatu()
    {
        // Closes the streams and then the socket taken from the user info, ignoring close errors
        // and setting each field to null. Clearing _ClientIp makes every later checkAuthClient
        // return false until setClient runs again.
        if (_Dos != null){
            try{
                _Dos.close();
            } catch(Exception e) { }
            _Dos = null;
        }
        if (_Dis != null) {
            try {
                _Dis.close();
            } catch(Exception e) { }
            _Dis = null;
        }
        if (_Sock != null) {
            try {
                _Sock.close();
            } catch(Exception e) { }
            _Sock = null;
        }
        _ClientIp = null;
        _SockMgr = null;
        _UserInfo = null;
        _UserInfoKeyLine = null;
    }

    static {
        // Runs at class load, so configuration changes after that do not affect these values.
        _CHECK_INTERVAL_TIME = IsbConfig.getUserCheckInterval();
        _MaxErrorCount = IsbConfig.getAuthMaxErrCount();
        _RetryRecvTimeout = IsbConfig.getAuthRetryRecvTimeout();
    }
}
