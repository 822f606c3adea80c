package com.solsazo.jobchat.util;

/**
 * 群聊工具类
 */
public class GroupChatUtil {

}
