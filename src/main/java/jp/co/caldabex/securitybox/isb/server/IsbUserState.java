/*
 * Tracks a user's state code and when it last changed; a new tracker starts at USER_STATE_LOGIN.
 */
package jp.co.caldabex.securitybox.isb.server;

import java.util.Date;

/**
 * IsbUserStateです。 利用者の状態を保持する
 */
public class IsbUserState {
	// 状態定数
	public static final int USER_STATE_LOGIN = 1;
	public static final int USER_STATE_USE = 2;
	public static final int USER_STATE_NOUSE = 3;
	public static final int USER_STATE_LOGOUT = 4;

	// 状況
	private int userState = 0;

	// 前回の更新日付
	private Date lastUpdateDate = null;

	protected IsbUserState() {
		// ログインから始める
		this.setUserState(USER_STATE_LOGIN);
	}



	/**
	 * Any int is accepted, and every call refreshes the timestamp, even when the state is
	 * unchanged.
	 */
	public final void setUserState(int _userState ) {
		this.userState=_userState;
		this.updateDate();
	}


	public final int getUserState(){
		return userState;
	}

	public final Date getLastUpdateDate() {
		return this.lastUpdateDate;
	}

	private final void updateDate() {
		this.lastUpdateDate = new Date();
	}

}
