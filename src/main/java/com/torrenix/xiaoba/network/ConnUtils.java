/*
 * Sends HTTP requests and returns the response body as a UTF-8 string, or null on any IOException
 * or non-2xx status. post sends a urlencoded form, or a multipart body built in memory when files
 * are given; httpsGet appends encoded parameters to a full URL. Both go through open and read, and
 * disconnect in finally whenever a connection was opened.
 */
package com.torrenix.xiaoba.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求：表单POST、带文件的multipart POST和带参数的GET。
 * 返回服务器应答内容，请求失败时返回null
 */
public abstract class ConnUtils extends ConnParams
{
	private static final String CHARSET = "UTF-8";

	public static String post(ACTION action, Map<String, String> params)
	{
		return post(action, params, null);
	}

	/**
	 * files不为空时以multipart/form-data提交
	 */
	public static String post(ACTION action, Map<String, String> params, Map<String, File> files)
	{
		HttpURLConnection conn = null;
		try
		{
			// The URL is the prefix, the host, "/" and the action's value, all from ConnParams.
			conn = open(HTTP_PREFIX() + HOST() + "/" + action.getValue());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			byte[] body;
			// No files, or an empty map, means a urlencoded form; params may be null here, giving
			// an empty body.
			if (files == null || files.isEmpty())
			{
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				body = encode(params).getBytes(CHARSET);
			}
			else
			{
				String boundary = "----miao" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (params != null)
				{
					for (Map.Entry<String, String> e : params.entrySet())
					{
						// Null values are skipped as in encode, so a key with a null value is not
						// sent.
						if (e.getValue() == null) continue;
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
								+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(CHARSET));
					}
				}
				for (Map.Entry<String, File> e : files.entrySet())
				{
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"; filename=\"" + e.getValue().getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
					InputStream in = new FileInputStream(e.getValue());
					try
					{
						copy(in, out);
					}
					finally
					{
						// Closes the file even when copy throws; the exception still reaches the
						// outer catch, which returns null.
						in.close();
					}
					out.write("\r\n".getBytes(CHARSET));
				}
				out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
				body = out.toByteArray();
			}
			// The body length is known up front, so the request is streamed with a fixed
			// Content-Length instead of being buffered by the connection.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			return read(conn);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * GET请求，参数拼接在url后。设置系统属性xiaoba.wechat.api时，url的协议和主机部分由其替换
	 */
	public static String httpsGet(String url, Map<String, String> params)
	{
		HttpURLConnection conn = null;
		try
		{
			String api = System.getProperty("xiaoba.wechat.api");
			if (api != null)
			{
				url = url.replaceFirst("^[A-Za-z]+://[^/]+", api.replaceAll("/+$", ""));
			}
			String query = encode(params);
			// With no parameters the URL is used as is; otherwise the query follows "?", or "&" if
			// the URL already has a "?".
			conn = open(query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query);
			conn.setRequestMethod("GET");
			return read(conn);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONN_TIMEOUT());
		conn.setReadTimeout(CONN_TIMEOUT());
		conn.setUseCaches(false);
		return conn;
	}

	private static String encode(Map<String, String> params) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if (params != null)
		{
			for (Map.Entry<String, String> e : params.entrySet())
			{
				if (e.getValue() == null) continue;
				if (sb.length() > 0) sb.append('&');
				// Keys and values are encoded as UTF-8 form data, so {"q": "a b"} becomes q=a+b;
				// pairs follow the map's iteration order.
				sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=').append(URLEncoder.encode(e.getValue(), CHARSET));
			}
		}
		return sb.toString();
	}

	/** 应答码非2xx视为请求失败 */
	private static String read(HttpURLConnection conn) throws IOException
	{
		int code = conn.getResponseCode();
		// A non-2xx status returns null without reading the body.
		if (code < 200 || code >= 300)
		{
			return null;
		}
		InputStream in = conn.getInputStream();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// Decoded as UTF-8 whatever charset the response declares.
			return new String(out.toByteArray(), CHARSET);
		}
		finally
		{
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
	}
}
