/*
 * A thread whose run only defers to Thread's own run, adding nothing.
 */
package com.solsazo.jobchat.util;

public class AskDateThread extends Thread{

	@Override
	public void run(){
		super.run();
	}
}
