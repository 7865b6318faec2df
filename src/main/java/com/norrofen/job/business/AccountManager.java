/*
 * Keeps the one account currently logged in for the whole process; null means nobody is logged in.
 * The holder class creates the instance when getInstance is first called.
 */
package com.norrofen.job.business;

import com.norrofen.job.business.model.Account;

public class AccountManager {

	private static final String TAG = "AccountManager";
	
	private Account loggedAccount;
	
	public void setLoggedAccount( Account account ) {
		loggedAccount = account;
	}
	
	public Account getLoggedAccount() {
		return loggedAccount;
	}
	
	public boolean isLoggedIn() {
		return loggedAccount != null;
	}
	
	/*********************** Singleton pattern **********************/
	
	private AccountManager() {
	}
	
	private static class SingletonContainer{
		private static AccountManager instance = new AccountManager();
	}

	public static AccountManager getInstance() {
		return SingletonContainer.instance;
	}

}
