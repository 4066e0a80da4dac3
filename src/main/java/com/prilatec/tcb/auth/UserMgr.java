/*
 * Lazily created singleton holding the signed-in user's name, password, score and two role codes
 * in memory only, so they reset with the process. Only the token is read and written through
 * PersistMgr and survives restarts.
 */
package com.prilatec.tcb.auth;

import com.prilatec.tcb.app.PersistMgr;

public class UserMgr {
	private static UserMgr sUserMgr;

	private String mUserName = "";
	private String mPassword = "";
	private String mUserScore = "100";
	private int mSysRole = 1;// 系统角色，1 为司机
	private int mUserRole = 1;// 用户角色

	public static UserMgr getInstance() {
		// The whole check-and-create runs under the class lock, so concurrent first calls still
		// build only one instance.
		synchronized (UserMgr.class) {
			if (sUserMgr == null) {
				sUserMgr = new UserMgr();
			}
		}
		return sUserMgr;
	}

	private UserMgr() {
	}
	
	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String mPassword) {
		this.mPassword = mPassword;
	}

	public String getToken() {
		return PersistMgr.getMemoryToken();
	}

	public void setToken(String Token) {
		PersistMgr.setMemoryToken(Token);
	}

	public String getUserName() {
		return mUserName;
	}

	/**
	 * 获取 系统角色
	 * 
	 * @return 1 为司机
	 */
	public int getSysRole() {
		return mSysRole;
	}

	/**
	 * 设置 系统角色
	 * 
	 * @param mSysRole
	 *            1 为司机
	 */
	public void setSysRole(int mSysRole) {
		this.mSysRole = mSysRole;
	}

	/**
	 * 获取 用户角色
	 */
	public int getUserRole() {
		return mUserRole;
	}

	/**
	 * 设置 用户角色
	 */
	public void setUserRole(int mUserRole) {
		this.mUserRole = mUserRole;
	}

	public boolean isDriver(){
		// True only for system role 1, which is also the default.
		return mSysRole==1;
	}

	public String getUserScore() {
		return mUserScore;
	}

	public void setUserScore(String userScore) {
		this.mUserScore = userScore;
	}

}
