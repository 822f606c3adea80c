/*
 * Gives screens their business-logic objects. Each static method builds one implAsmack biz object,
 * and nearly all of them pass the given Context straight to a constructor. Two differ: the XMPP
 * biz comes from XMPPBiz.getInstance(context) rather than a constructor, and the packet sender
 * takes no context. Every other call returns a fresh object; whether the XMPP biz is fresh is
 * decided by getInstance.
 */
package com.solsazo.jobchat.biz;

import android.content.Context;

import com.solsazo.jobchat.biz.implAsmack.AtMeBiz;
import com.solsazo.jobchat.biz.implAsmack.CommunicationBiz;
import com.solsazo.jobchat.biz.implAsmack.FindPasswordBiz;
import com.solsazo.jobchat.biz.implAsmack.InformDetailsBiz;
import com.solsazo.jobchat.biz.implAsmack.LoginBiz;
import com.solsazo.jobchat.biz.implAsmack.MatterBiz;
import com.solsazo.jobchat.biz.implAsmack.PrivateChatBiz;
import com.solsazo.jobchat.biz.implAsmack.ProjectCommentBiz;
import com.solsazo.jobchat.biz.implAsmack.ProjectFileBiz;
import com.solsazo.jobchat.biz.implAsmack.ProjectLeaguerBiz;
import com.solsazo.jobchat.biz.implAsmack.ProjectProgressBiz;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.biz.implAsmack.UserBiz;
import com.solsazo.jobchat.biz.implAsmack.WelcomeBiz;
import com.solsazo.jobchat.biz.implAsmack.XMPPBiz;

public class Factory {
	/** 登录Biz **/
	public static LoginBiz newLoginBiz(Context context){
		return new LoginBiz(context);
	}
	
	/** 通信页面Biz **/
	public static CommunicationBiz newCommunicationBiz(Context context){
		return new CommunicationBiz(context);
	}
	
	/** 私人对话Biz **/
	public static PrivateChatBiz newPrivateChatBiz(Context context){
		return new PrivateChatBiz(context);
	}
	
	/** 找回密码Biz **/
	public static FindPasswordBiz newFindPasswordBiz(Context context){
		return new FindPasswordBiz(context);
	}
	
	/**
	 * Goes through getInstance instead of new, so this may hand back an object shared with other
	 * callers. AcountBiz and AtMeBiz call it once for every request they send.
	 */
	public static XMPPBiz newXMPPBiz(Context context){
		return XMPPBiz.getInstance(context);
	}
	
	public static WelcomeBiz newWelcomeBiz(Context context){
		return new WelcomeBiz(context);
	}
	/**
	 * The only factory method here without a Context parameter.
	 */
	public static PubSendPacket newPubSendPacket(){
		return new PubSendPacket();
	}
	public static MatterBiz newMatterBiz(Context context){
		return new MatterBiz(context);
	}
	
	public static ProjectProgressBiz newProjecetProgressBiz(Context context){
		return new ProjectProgressBiz(context);
	}
	
	public static ProjectLeaguerBiz newProjectLeaguerBiz(Context context){
		return new ProjectLeaguerBiz(context);
	}
	
	public static ProjectCommentBiz newProjectCommentBiz(Context context){
		return new ProjectCommentBiz(context);
	}
	
	public static AtMeBiz newAtMeBIZ(Context context){
		return new AtMeBiz(context);
	}
	
	public static UserBiz newUserBiz(Context context){
		return new UserBiz(context);
	}
	
	public static ProjectFileBiz newProjectFileBiz(Context context){
		return new ProjectFileBiz(context);
	}
	public static InformDetailsBiz newInformDetailsBiz(Context context){
		return new InformDetailsBiz(context);
	}
	
}
