/*
 * Picks a device account name: the first account of type com.google, otherwise the first account
 * of any type, otherwise null when the device has no accounts.
 */
package com.landato.liveplus.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;

public class AccountUtils {
	
	static long key = 14198771l;
	
	public static String getAccountName(AccountManager accMgr){
		 Account[] accs = accMgr.getAccountsByType("com.google");
		 if (accs == null || accs.length == 0) {
			accs = accMgr.getAccounts();
		}
		 if (accs != null && accs.length > 0) {
			 return accs[0].name;
		 }
		return null;
	}
}
