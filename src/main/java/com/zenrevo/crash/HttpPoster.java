/*
 * Sends a byte payload to a URL in one multipart HTTP request and maps the outcome to an int
 * status. DataEncoder.encode turns the payload into text, which is written between boundary lines.
 * Those lines share one BOUNDARY value with the request property set before connecting. Each call
 * opens and releases its own connection.
 */
package com.zenrevo.crash;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPoster {
	
	public static HttpPoster instance;
	
	static {
		XorCodec.decodeString(new byte[]{}, "");
	}
	
	/**
	 * Posts the encoded data as a multipart form field.
	 * @return 0 on success, -1 on an HTTP error status, -2 on any exception
	 */
	public  int post(String url, String fileName, byte[] data) {
		String LINEND = "\r\n";
		String BOUNDARY = XorCodec.decodeString(new byte[]{}, "");
		
		HttpURLConnection con = null;
		int result = 0;
		try {
			con = (HttpURLConnection) new URL(url).openConnection(); // 取得一个HTTP连接
			// Connecting may take at most 5 seconds and each read at most 30 seconds; a timeout
			// throws, so post returns -2.
			con.setConnectTimeout(5000);
			con.setReadTimeout(30000);
			con.setDoOutput(true); // 把此URL连接
			con.setDoInput(true); // uc能读取服务器的数据
			con.setUseCaches(false); // 忽略换成
			con.setRequestMethod(XorCodec.decodeString(new byte[]{}, "")); // 封送模式
			con.setRequestProperty(XorCodec.decodeString(new byte[]{}, ""),
					XorCodec.decodeString(new byte[]{}, "") + BOUNDARY);
			con.connect();
			

			// The body is written only after connect, and the stream is closed before
			// getResponseCode, so the request is complete before the status is read.
			DataOutputStream requestStream = new DataOutputStream(con.getOutputStream());
			StringBuffer sb = new StringBuffer();
			String encodedData = DataEncoder.encode(data);
			sb.append(LINEND);
			sb.append(XorCodec.decodeString(new byte[]{}, ""));
			sb.append(BOUNDARY);
			sb.append(LINEND);
			sb.append(XorCodec.decodeString(new byte[]{}, ""));
			sb.append(fileName);
			sb.append(XorCodec.decodeString(new byte[]{}, ""));
			sb.append(encodedData);
			requestStream.write(sb.toString().getBytes());

			String endline = XorCodec.decodeString(new byte[]{}, "") + BOUNDARY
					+ XorCodec.decodeString(new byte[]{}, ""); // 数据结束标志
			requestStream.write(endline.getBytes());
			requestStream.flush(); // 输出留下的信息
			requestStream.close(); // 关闭输出流
			
			int responseCode = con.getResponseCode();
			// Returning here still runs the finally block, so the connection is disconnected.
			if(responseCode >= 400 && responseCode <= 600){
				return -1;
			}
			StringBuffer response = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				response.append(line).append("\n");
			}
			reader.close();


		} catch (Exception e) {
			result = -2;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}
	
}
