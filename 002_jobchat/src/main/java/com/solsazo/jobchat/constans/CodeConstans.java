/*
 * Gathers shared constants: the default host, server name and port, and int status codes grouped
 * by feature into numeric bands. It also holds request and result codes, broadcast action strings
 * and storage directory paths. Most fields are compile-time constants that javac inlines into
 * callers, so reading them does not initialize the class. The path fields and the two mutable
 * flags at the end are not constants, so their first use runs the static initializer, which
 * queries external storage and the application instance.
 */
package com.solsazo.jobchat.constans;

import android.os.Environment;

import com.solsazo.jobchat.application.JobChatApplication;

public class CodeConstans {

    /**
     * 默认host
     */
    public static final String DEFAULT_HOST = "xmpp.workmsg.example";

    /**
     * 默认server
     */
    public static final String DEFAULT_SERVER = "xmpp.workmsg.example";

    /**
     * The port is kept both as a string and as an int; change the two together, since nothing here
     * derives one from the other.
     */
    public static final String DEFAULT_PORT = "5222";
    public static final int DEFAULT_PORT_INT = 5222;

    public static final String DEFAULT_ANDROID_URL = "https://downloads.workmsg.example/tools/work.apk";

    /**
     * HOST, PORT and SERVER hold the literal names "host", "port" and "server", not addresses; the
     * DEFAULT_ constants above carry the actual values.
     */
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String SERVER = "server";

    /**
     * Codes 2 to 11 cover connecting, login and client-update outcomes; 0 and 1 belong to OK and
     * OK_ANONYMOUS, so they stay outside this band.
     */
    public static final int CONNECT_FAILD = 2;
    public static final int LOGIN_FAILD = 3;
    public static final int LOGIN_FAILD_ANONYMOUS = 4;
    public static final int LOGIN_ALREADY = 5;
    public static final int PASSWORD_ERROR = 6;
    public static final int UPDATA_CLIENT = 7;
    public static final int UPDATA_CANCLE = 8;
    public static final int UPDATA_GET_UPDATAINFO_ERROR = 9;
    public static final int UPDATA_DOWNLOAD_ERROR = 10;
    public static final int UPDATA_DOWNLOAD_SUCCESS = 11;

    /**
     * The int OK (0) means success while the string FAIL_CODE ("0") means failure. Compare int
     * results with OK or OK_ANONYMOUS and String results with FAIL_CODE or SUCCESS_CODE, because
     * the same digit means opposite things in the two sets.
     */
    public static final int OK = 0;
    public static final String FAIL_CODE = "0";
    public static final String SUCCESS_CODE = "1";
    public static final int OK_ANONYMOUS = 1;

    /**
     * Task codes run from 20 to 35 in pairs, with OK even and FAIL the next odd number, e.g.
     * TASK_ADD_OK 24 and TASK_ADD_FAIL 25.
     */
    public static final int TASK_LIST_OK = 20;
    public static final int TASK_LIST_FAIL = 21;
    public static final int TASK_INFO_OK = 22;
    public static final int TASK_INFO_FAIL = 23;
    public static final int TASK_ADD_OK = 24;
    public static final int TASK_ADD_FAIL = 25;
    public static final int TASK_CHANGE_OK = 26;
    public static final int TASK_CHANGE_FAIL = 27;
    public static final int TASK_DELETE_OK = 28;
    public static final int TASK_DELETE_FAIL = 29;
    public static final int TASK_CHANGE_STATU_OK = 30;
    public static final int TASK_CHANGE_STATU_FAIL = 31;
    public static final int TASK_CHANGE_MARK_STATU_OK = 32;
    public static final int TASK_CHANGE_MARK_STATU_FAIL = 33;
    public static final int TASK_CHANGE_LEVEL_OK = 34;
    public static final int TASK_CHANGE_LEVEL_FAIL = 35;

    /**
     * Matter codes take 40 to 49, using the same even-OK, odd-FAIL pairing.
     */
    public static final int MATTER_CHANGE_TIME_OK = 40;
    public static final int MATTER_CHANGE_TIME_FAIL = 41;
    public static final int MATTER_OVER_OK = 42;
    public static final int MATTER_OVER_FAIL = 43;
    public static final int MATTER_CHANGE_TITLE_OK = 44;
    public static final int MATTER_CHANGE_TITLE_FAIL = 45;
    public static final int MATTER_CHANGE_ICON_OK = 46;
    public static final int MATTER_CHANGE_ICON_FAIL = 47;
    public static final int MATTER_QUIT_MATTER_OK = 48;
    public static final int MATTER_QUIT_MATTER_FAIL = 49;

    /**
     * Comments use 50 to 55 and ZAN codes 56 to 59, both even-OK and odd-FAIL; 60 is left unused.
     */
    public static final int COMMENT_LIST_OK = 50;
    public static final int COMMENT_LIST_FAIL = 51;
    public static final int COMMENT_COMMIT_OK = 52;
    public static final int COMMENT_COMMIT_FAIL = 53;
    public static final int COMMENT_DELETE_OK = 54;
    public static final int COMMENT_DELETE_FAIL = 55;

    public static final int ZAN_OK = 56;
    public static final int ZAN_FAIL = 57;
    public static final int ZAN_DELETE_OK = 58;
    public static final int ZAN_DELETE_FAIL = 59;

    /**
     * Member codes switch to odd-OK and even-FAIL (61/62, 63/64), so parity alone cannot tell
     * success from failure across groups.
     */
    public static final int LEAGUER_LIST_OK = 61;
    public static final int LEAGUER_LIST_FAIL = 62;
    public static final int LEAGUER_ADD_OK = 63;
    public static final int LEAGUER_ADD_FAIL = 64;

    public static final int AT_ME_LIST_OK = 71;
    public static final int AT_ME_LIST_FAIL = 72;

    /**
     * Group chat, collect and history codes fill 87 to 98. They follow the upload (80 to 81),
     * download (82 to 84) and at-member (85 to 86) codes declared further down.
     */
    public static final int SEND_GROUPCHAT_MESSAGE_OK = 87;
    public static final int SEND_GROUPCHAT_MESSAGE_FAIL = 88;
    public static final int COLLECT_GROUPCHAT_MESSAGE_OK = 89;
    public static final int COLLECT_GROUPCHAT_MESSAGE_FAIL = 90;
    public static final int DELETE_COLLECT_OK = 91;
    public static final int DELETE_COLLECT_FAIL = 92;
    public static final int GROUPCHAT_MESSAGE_HISTORY_OK = 93;
    public static final int GROUPCHAT_MESSAGE_HISTORY_FAIL = 94;
    public static final int DELETE_CHAT_HISTORY_OK = 95;
    public static final int DELETE_CHAT_HISTORY_FAIL = 96;
    public static final int DELETE_MSG_FROM_SERVER_OK = 97;
    public static final int DELETE_MSG_FROM_SERVER_FAIL = 98;

    /**
     * File codes take 100 to 107, in even-OK, odd-FAIL pairs.
     */
    public static final int MATTER_FILE_LIST_OK = 100;
    public static final int MATTER_FILE_LIST_FAIL = 101;
    public static final int MATTER_FILE_DELETE_OK = 102;
    public static final int MATTER_FILE_DELETE_FAIL = 103;
    public static final int MATTER_FILE_CHANGE_OK = 104;
    public static final int MATTER_FILE_CHANGE_FAIL = 105;
    public static final int MATTER_FILE_INFO_OK = 106;
    public static final int MATTER_FILE_INFO_FAIL = 107;

    public static final int INFORM_SETTING_INFO_OK = 110;
    public static final int INFORM_SETTING_INFO_FAIL = 111;
    public static final int INFORM_SETTING_UPDATE_OK = 112;
    public static final int INFORM_SETTING_UPDATE_FAIL = 113;

    /**
     * The 200-range groups are declared out of numeric order: search 220 to 221, find-password 211
     * to 212, register-email 201 to 202, phone registration 230 to 233. No int code in this class
     * repeats, so a new code must avoid every value listed here.
     */
    public static final int SEARCH_INFORM_OK = 220;
    public static final int SEARCH_INFORM_FAIL = 221;

    public static final int FIND_PASSWORD_SEND_EMAIL_OK = 211;
    public static final int FIND_PASSWORD_SEND_EMAIL_FIAL = 212;

    public static final int REGISTER_SEND_EMAIL_OK = 201;
    public static final int REGISTER_SEND_EMAIL_FAIL = 202;

    /**
     * Phone registration has one failure code, 231, for three success steps: 230, 232 and 233.
     */
    public static final int REGISTER_PHONE_SUCCESS = 230;
    public static final int REGISTER_PHONE_FIAL = 231;
    public static final int REGISTER_AUTHCODE_SUCCESS = 232;
    public static final int REGISTER_REGISTER_SUCCESS = 233;

    public static final String KEY_DATA = "key_data";

    /**
     * 最高权限
     */
    public static final String SUPER_ROOT = "1";

    /**
     * 广播：登录
     */
    public static final String ACTION_LOGIN = "com.solsazo.jobchat.action_login";

    /**
     * 广播：注册
     */
    public static final String ACTION_REGISTER = "register";

    /**
     * 广播：发送数据(发送数据成功或者失败)
     */
    public static final String ACTION_SEND = "com.solsazo.jobchat.action_send";

    /**
     * 广播：找回密码(发送数据成功或者失败)
     */
    public static final String ACTION_FINDPWD = "findpwd";

    /**
     * <code>SDCARD_PATH</code> sd卡根目录；<code>SDCARD_APK_PATH</code>
     * sd卡安装包路径；<code>SDCARD_FILE_PATH</code> sd卡文件路径；<code>SDCARD_AUDIO_PATH</code>
     * sd卡音频路径；<code>SDCARD_IMAGE_PATH</code> sd卡图片路径；<code>SDCARD_TEXT_PATH</code>
     * sd卡文本路径
     */
    public static final String SDCARD_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * Each SDCARD_ sub-path appends a /JobChat/<kind> folder to the external storage root captured
     * once at class initialization, e.g. a root R gives R/JobChat/apk. Nothing here creates these
     * folders.
     */
    public static final String SDCARD_APK_PATH = SDCARD_PATH + "/JobChat/apk";
    public static final String SDCARD_FILE_PATH = SDCARD_PATH + "/JobChat/file";
    public static final String SDCARD_AUDIO_PATH = SDCARD_PATH
            + "/JobChat/audio";
    public static final String SDCARD_IMAGE_PATH = SDCARD_PATH
            + "/JobChat/image";
    public static final String SDCARD_TEXT_PATH = SDCARD_PATH + "/JobChat/text";

    /**
     * <code>LOCAL_PATH</code> 本地目录；<code>LOCAL_APK_PATH</code> 本地apk缓存目录；
     * <code>LOCAL_FILE_PATH</code> 本地文件缓存目录；<code>LOCAL_IMAGE_PATH</code>
     * 本地图片缓存目录；<code>LOCAL_AUDIO_PATH</code> 本地语音缓存目录；<code>LOCAL_TEXT_PATH</code>
     * 本地文本缓存目录；
     */
    public static final String LOCAL_PATH = JobChatApplication.getInstance()
            .getCacheDir().getAbsolutePath();
    /**
     * The LOCAL_ paths mirror the SDCARD_ layout under the application cache directory. LOCAL_PATH
     * calls JobChatApplication.getInstance() in the static initializer, so the first touch of any
     * non-constant field of this class needs that instance to exist already.
     */
    public static final String LOCAL_APK_PATH = LOCAL_PATH + "/JobChat/apk";
    public static final String LOCAL_FILE_PATH = LOCAL_PATH + "/JobChat/file";
    public static final String LOCAL_IMAGE_PATH = LOCAL_PATH + "/JobChat/image";
    public static final String LOCAL_AUDIO_PATH = LOCAL_PATH + "/JobChat/audio";
    public static final String LOCAL_TEXT_PATH = LOCAL_PATH + "/JobChat/text";

    /**
     * 下载文件
     */
    public static final int DOWNLOAD_OK = 82;
    public static final int DOWNLOAD_FIAL = 83;
    public static final int DOWNLOAD_EXIST = 84;

    /**
     * 上传文件
     */
    public static final int UPLOAD_OK = 80;
    public static final int UPLOAD_FAIL = 81;

    /**
     * @成员
     */
    public static final int AT_SOMEONE_OK = 85;
    public static final int AT_SOMEONE_FAIL = 86;

    /**
     * 聊天发文字返回码
     */
    public static final int REQUEST_CODE_COMMUNICATION_TEXT = 1000;
    /**
     * Request codes take 1000 to 1010 and result codes take 1100 to 1110, so no request code
     * equals a result code.
     */
    public static final int REQUEST_CODE_CONTANCTS = 1001;
    public static final int REQUEST_CODE_PROJECT_PROGRESS = 1002;
    public static final int REQUEST_CODE_REPEAT = 1003;
    public static final int REQUEST_CODE_AT_CONTANCTS = 1004;
    public static final int REQUEST_CODE_FIND_PWD = 1005;
    public static final int REQUEST_CODE_EIDT_AT_CONTANCTS = 1006;
    public static final int REQUEST_CODE_CHANGE_MATTER = 1007;
    public static final int REQUEST_CODE_OPEN_FILE = 1008 ;
    public static final int REQUEST_CODE_COMMENT = 1009 ;
    public static final int REQUEST_CODE_SHARE = 1010 ;

    /**
     * Result codes run in order from 1101 to 1110; RESULT_CODE_AT_SOMEONE is declared last but
     * holds the lowest value, 1100.
     */
    public static final int RESULT_CODE_MSG_TEXT = 1101;
    public static final int RESULT_CODE_PROJECT_PREGRESS = 1102;
    public static final int RESULT_CODE_MATTER_OVER = 1103;
    public static final int RESULT_CODE_REPEAT = 1104;
    public static final int RESULT_CODE_DISCONNECT = 1105;
    public static final int RESULT_CODE_CHANGE_MATTER = 1106;
    public static final int RESULT_CODE_OPEN_SHARE = 1107;
    public static final int RESULT_CODE_REFRESH = 1108;
    public static final int RESULT_CODE_COMMENT = 1109;
    public static final int RESULT_CODE_SHARE= 1110;
    public static final int RESULT_CODE_AT_SOMEONE = 1100;

    /**
     * These two flags are mutable, start false and are shared process-wide; any caller can set or
     * reset them, and reading them runs the class initializer.
     */
    public static boolean IS_CHANGE_MATTER_USER = false;
    public static boolean IS_CHANGE_ME_USER = false;
}
