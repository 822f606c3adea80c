/*
 * Holds one mutable static flag that starts false at class load and that any code can read, set or
 * reset.
 */
package com.solsazo.jobchat.constans;

public class ChangeCode {

    /**
     * 是否需要因为信息的变化刷新页面
     */
    public static boolean IS_CHANGE = false;
}
