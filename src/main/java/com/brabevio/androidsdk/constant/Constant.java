/*
 * Holds a shared constant string for the user-id request.
 */
package com.brabevio.androidsdk.constant;

public final class Constant {
	/**
	 * 获取用户ID的地址，与聊天接口在同一服务器，init 在末尾加上 API KEY
	 */
	public static final String request_userid_url = "https://www.tuling123.com/openapi/getuserid?key=";
}
