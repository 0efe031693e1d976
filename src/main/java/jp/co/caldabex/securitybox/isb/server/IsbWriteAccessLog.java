/*
 * Queues access-log records and writes them through LogManager on a background thread. addData
 * stamps each record when it is added and appends it to a thread-safe list. The thread started by
 * the constructor takes the head record, logs it at info, and writes it with source "ISB". It
 * sleeps 1 ms after each successful write, and for the configured cycle time whenever the queue is
 * empty. The loop stops once the shared IsbThreadInterrupt flag is set, and records still queued
 * at that point are not written. Each new instance starts its own writer thread.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.sql.Timestamp;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.caldabex.nanako.api.LogManager;
import jp.co.caldabex.util.CommonException;

import org.apache.log4j.Logger;

/**
* IsbWriteAccessLog クラスです。
* アクセスログを書き込み用スレッドIsbWriteLogThreadを通じて行います。
* 書き込むデータはIsbWriteLogDataにまとめ、定期的にスレッドが実行し書き込みを行います
*
*/
public class IsbWriteAccessLog {

	static Logger logger = Logger.getLogger(IsbSocketMgr.class.getName());
	private static boolean LOGGER_INFO = logger.isInfoEnabled();
	/**
	 * Read once per instance and used as the Thread.sleep interval in milliseconds while the queue
	 * is empty.
	 */
	private final int WRITE_LOG_SLEEP_TIME = IsbConfig.getAccessLogCycleTime();
	private CopyOnWriteArrayList<IsbWriteLogData> isbLogList = new CopyOnWriteArrayList<IsbWriteLogData>();

	public IsbWriteAccessLog() {
		Thread th = new IsbWriteLogThread();
		th.start();
	}

	/**
	 * 書き込むデータを追加します
	 *
	 * @param _id ID
	 * @param _groupId グループID
	 * @param _ip IPアドレス
	 * @param _action アクション
	 * @param _status ステータス
	 * @param _other 詳細
	 */
	public final void addData(String _id, String _groupId, String _ip, String _action, String _status, String _other) {
		// The timestamp is taken here, so the logged time is when data was added, not when it was
		// written.
		IsbWriteLogData data = new IsbWriteLogData(_id, _groupId, _ip, _action, _status, _other);
		isbLogList.add(data);

	}

	/**
	* 書き込みするログデータ
	*/
	class IsbWriteLogData {

		String id;
		int groupId;
		String ip;
		String action;
		String status;
		String other;
		Timestamp logTimestamp;

		public IsbWriteLogData(String _id, String _groupId, String _ip,
				String _action, String _status, String _other) {

			// A null group ID leaves the int field at 0; a non-numeric one throws
			// NumberFormatException back to the addData caller.
			if (_groupId != null) {
			groupId = Integer.parseInt(_groupId);
			}

			this.id = _id;
			this.ip = _ip;
			this.action = _action;
			this.status = _status;
			this.other = _other;
			logTimestamp = new Timestamp(System.currentTimeMillis());
		}

		public final Timestamp getTimestamp() {
			return this.logTimestamp;
		}

		public final String getAction() {
			return this.action;
		}

		public final int getGroupId() {
			return this.groupId;
		}

		public final String getId() {
			return this.id;
		}

		public final String getIp() {
			return this.ip;
		}

		public final String getOther() {
			return this.other;
		}

		public final String getStatus() {
			return this.status;
		}
	}

	/**
	 * 実際のアクセスログを書き込むスレッド
	 *
	 */
	class IsbWriteLogThread extends Thread {

		 public final void run() {
			 StringBuilder sb = null;
			 while (!IsbThreadInterrupt.isInterrupted()) {
			 	if (isbLogList.isEmpty() == false) {

			 		// Reading then removing index 0 gives first-in, first-out order; producers
			 		// only append to the list.
			 		IsbWriteLogData iData = isbLogList.get(0);
			 		isbLogList.remove(0);
			 		sb = new StringBuilder(200);
			 		if (LOGGER_INFO) {
			 			sb.append("writeLog() --- ");
			 			sb.append(iData.getId());
			 			sb.append(",");
			 			sb.append(iData.getGroupId());
			 			sb.append(",");
			 			sb.append(iData.getIp());
			 			sb.append(",");
			 			sb.append(iData.getAction());
			 			sb.append(",");
			 			sb.append(iData.getStatus());
			 			sb.append(",");
			 			sb.append(iData.getOther());
			 			logger.info(sb.toString());
			 		}

			 		try {
			 			// A failed write is logged with the address and error, and the record is
			 			// dropped, not queued again.
			 			LogManager.writeAccessLogSrv(iData.getTimestamp(),
			 					"ISB", iData.getId(), iData.getGroupId(), iData.getIp(), iData.getAction(),
			 					iData.getStatus(), iData.getOther());
			 			try {
			 				// 1ミリ秒スリープ
			 				Thread.sleep(1);
			 			} catch (InterruptedException e) {
			 			} // パス
			 		} catch (CommonException ce) {
			 			sb.setLength(0);
			 			sb.append("writeLog() --- ");
			 			sb.append(iData.getIp());
			 			sb.append(",");
			 			sb.append(ce.getErrorCode());
			 			logger.error(sb.toString());
			 			ce.printStackTrace();
			 		} catch (Exception e) {
			 			sb.setLength(0);
			 			sb.append("writeLog() --- ");
			 			sb.append(iData.getIp());
			 			sb.append(",");
			 			sb.append(e.getMessage());
			 			logger.error(sb.toString());
			 			e.printStackTrace();
			 		} finally {
			 			sb = null;
			 		}
			 	} else {
			 		try {
			 			// New records may wait up to one cycle before the thread wakes.
			 			Thread.sleep(WRITE_LOG_SLEEP_TIME);
			 		} catch (InterruptedException e) {
			 			//パス
			 		}
			 	}
			 	// The stop flag is checked once per loop, after one record or one idle sleep.
			 	Thread.yield();
			 }
		 }
	}
}
