/*
 * Holds connection settings and the form and JSON field names that the request helpers share, each
 * exposed as a static method returning a fixed string or number. The helpers in the other files
 * put request parameters under these keys and read responses by them, so each key must match the
 * server's spelling exactly.
 */
package com.torrenix.xiaoba.network;

/**
 * 连接相关参数
 *
 */
public abstract class ConnParams
{
	public static final String HTTP_PREFIX()
	{
		return "http://";
	}
	
	public static final String HOST()
	{
		// Read on every call, so setting the xiaoba.host system property before a request changes
		// the target host without a rebuild; when the property is unset, the built-in default is
		// returned.
		return System.getProperty("xiaoba.host", "203.0.113.5");
	}
	
	public static final int CONN_TIMEOUT()
	{
		return 5000;
	}

	public static final String TOKEN()
	{
		return "token";
	}
	
	public static final String CREATE_TIME()
	{
		return "createtime";
	}
	
	public static final String UPDATE_TIME()
	{
		return "updatetime";
	}
	
	
	public static final String ERROR_CODE()
	{
		return "errorcode";
	}
	
	public static final String ERROR_MSG()
	{
		return "msg";
	}
	
	public static final String DATA()
	{
		return "data";
	}
	
	public static final String UUID()
	{
		return "uuid";
	}
	
	public static final String UUUID()
	{
		// Distinct from UUID(): TopicUtils reads it from each comment and from a comment's reply
		// object, next to nickname and avatar, while the comment's own id stays under uuid.
		return "uuuid";
	}
	
	
	public static final String RANK()
	{
		return "rank";
	}
	
	public static final String TITLE()
	{
		return "title";
	}
	
	public static final String DELETE()
	{
		return "delete";
	}
	
	public static final String NICKNAME()
	{
		return "nickname";
	}
	
	public static final String AVATAR()
	{
		return "avatar";
	}
	
	public static final String COMMENT()
	{
		return "comment";
	}
	
	public static final String CONTENT()
	{
		return "content";
	}

	public static final String PUUID()
	{
		return "puuid";
	}

	public static final String THUMB_URL()
	{
		return "thumburl";
	}
	
	public static final String PHOTO()
	{
		return "photo";
	}

	public static final String WIDTH()
	{
		return "width";
	}

	public static final String HEIGHT()
	{
		return "height";
	}
	
	public static final String TYPE()
	{
		return "type";
	}

	public static final String GCOUNT()
	{
		return "gcount";
	}
	
	public static final String REPLY()
	{
		return "reply";
	}
	
	public static final String RCUUID()
	{
		return "rcuuid";
	}
}
