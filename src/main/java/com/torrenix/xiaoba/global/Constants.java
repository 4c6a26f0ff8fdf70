/*
 * App-wide constants: one enum whose single value carries a WeChat authorization scope string.
 */
package com.torrenix.xiaoba.global;

/**
 * 全局常量
 */
public class Constants {

	/**
	 * 微信授权作用域
	 */
	public enum WECHAT_SCOPE {
		USER_INFO("snsapi_userinfo");

		private String value;

		WECHAT_SCOPE(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}
}
