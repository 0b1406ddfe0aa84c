/*
 * Posts the fields of a JSON object to a URL and returns the response body, either as URL-encoded
 * form text or as multipart/form-data that can carry bitmaps and files. initHTTPS builds one
 * static TLS context from a raw keystore resource, and every later HTTPS post uses it, so it must
 * run before the first HTTPS request. Each thread instance wraps one post: run calls the public
 * syncPost, which allows two retries, then hands the outcome to the Handler as a Bundle with
 * STATUS and either RES or ERRORMSG.
 */
package com.ixvonex.courier.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.ixvonex.courier.R;
import com.ixvonex.courier.log.LogTest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class MyPostThread extends Thread{
	private static Context mContext;
	
	/**
	 * Message thrown once network failures have used up every retry.
	 */
	private static String STR_Error_NET="网络错误";
	private static SSLContext ctx;
	private static boolean isInitHttps=false;
	/**
	 * Opens the keystore and also unlocks the private keys inside it.
	 */
	private static String pemPassword="CHANGE_ME_KEYSTORE_PASSWORD";
	private String StringUrl="";
	private JSONObject requestJSON=null;
	/**
	 * Read by run, so setIsMulti has to be called before start.
	 */
	private boolean isMultipart=false;
	private Handler MsgHandler=null; 
	public MyPostThread(String url,JSONObject jsonSend,Handler handler) 
	{
		StringUrl=url;
		MsgHandler=handler;
		requestJSON=jsonSend;isMultipart=false;
	}
	public void setIsMulti(boolean b){
		isMultipart=b;
	}
	
	//init https args
	public static void initHTTPS(Context ct){
		InputStream is = null;
		try{
			mContext=ct;
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			is = mContext.getResources().openRawResource(R.raw.certstore);
			
			// One keystore supplies both the client keys and the trusted certificates, so the
			// server's chain must lead to a certificate in this store.
			ks.load(is, pemPassword.toCharArray());
			
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(ks, pemPassword.toCharArray());
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(ks);
			
			ctx = SSLContext.getInstance("TLS");
	        ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
	        isInitHttps=true;
		}
		catch (Exception e) {
			//使用系统默认的证书校验.
			try {  
		        // With null managers the context falls back to the platform's default key and
		        // trust managers, so HTTPS still works against system certificates but sends no
		        // client certificate.
		        ctx = SSLContext.getInstance("TLS");
		        ctx.init(null, null, new SecureRandom());
		    } catch (Exception e1) {  
		            e1.printStackTrace();  
		    }  
			e.printStackTrace();
		}
		finally {
			// 读证书失败时也关闭资源流
			try {
				// is stays null when the raw resource could not be opened.
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * @param StringUrl  request url
	 * @param jsonSend  request json obj
	 * @param times   failed then retry times
	 * @param isMultipart   just send a file to server set true
	 * @return   when success return response from server
	 * @throws Exception  if exception got 
	 */
	private static String syncPost(String StringUrl,JSONObject jsonSend,int times,boolean isMultipart) throws Exception
	{
		// In form mode this string is the request body; in multipart mode it is only used for the
		// log line.
		String requestString="";
		String BOUNDARY = "******";   // 数据分隔线  
        String PREFIX = "--" , LINEND = "\r\n"; 
		byte[] mByte=null;
		HttpURLConnection httpConn=null;
		try{
			URL url = new URL(StringUrl);
			// The comparison ignores case, so "https" and "HTTPS" both take the TLS branch.
			if(url.getProtocol().toUpperCase().equals("HTTPS"))
			{
				httpConn = (HttpsURLConnection) url.openConnection();
				// ctx is only assigned in initHTTPS, so that method must already have run.
				SSLSocketFactory factory = ctx.getSocketFactory();
				((HttpsURLConnection) httpConn).setSSLSocketFactory(factory);
			}
			else 
			{
				httpConn= (HttpURLConnection) url.openConnection();
			}
			httpConn.setDoOutput(true);// 允许输出
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);// 缓存
			//超时设置
			httpConn.setConnectTimeout(10000);//连接超时 单位毫秒
			// A connect or read that exceeds 10000 ms throws SocketTimeoutException, an
			// IOException, so it counts as a retryable failure.
			httpConn.setReadTimeout(10000);//读取超时 单位毫秒
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Connection", "Keep-Alive");	// 维持长链接
			httpConn.setRequestProperty("Charset", "UTF-8"); 
			DataOutputStream out=null;
			Iterator<?> it=jsonSend.keys();
			String key;
			if(isMultipart==false)
			{
				out= new DataOutputStream(httpConn.getOutputStream());
				while(it.hasNext())
				{
					key=it.next().toString();
					String tempval=jsonSend.getString(key);
					// {"a":"1","b":"2"} becomes "a=1&b=2&", with a trailing ampersand and no
					// Content-Type header set. Values are URL-encoded as UTF-8, so "&", "=" and
					// Chinese text arrive as typed.
					requestString+=key+"="+URLEncoder.encode(tempval, "UTF-8")+"&";
				}
				out.write(requestString.getBytes());
			}
			else
			{	
				// Must be set before getOutputStream, because request headers cannot change once
				// the connection is open.
				httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY); 
				out= new DataOutputStream(httpConn.getOutputStream());
				while(it.hasNext()){	
					// Each part opens with "--" plus the boundary and CRLF.
					out.writeBytes(PREFIX+BOUNDARY+LINEND);
					key=it.next().toString();
					Object tempval=jsonSend.get(key);
					// Any value that is not a picture or a file, a number included, goes as text.
					if(!(tempval instanceof Bitmap) && !(tempval instanceof File))
					{
						out.writeBytes("Content-Disposition:form-data; name=\""+ key +"\";"+ LINEND+LINEND); 
						mByte=tempval.toString().getBytes();
					}else if(tempval instanceof Bitmap)
					{
						Bitmap t=(Bitmap)tempval;
						// The part's file name is the bitmap's hashCode, and the image is
						// re-encoded as JPEG at quality 100.
						out.writeBytes("Content-Disposition:form-data; name=\""+ key +"\";filename=\""+t.hashCode()+"\""+LINEND+"Content-Type: image/jpg"+LINEND+LINEND);
						ByteArrayOutputStream BitMapOS = new ByteArrayOutputStream();
						t.compress(Bitmap.CompressFormat.JPEG, 100, BitMapOS);
						mByte=BitMapOS.toByteArray();
					}else if(tempval instanceof File){
						File t=(File) tempval;
						// The MIME type is taken from the file extension, so a file named "a.png"
						// is sent as image/png.
						out.writeBytes("Content-Disposition:form-data; name=\""+ key +"\";filename=\""+t.getName() +"\""+LINEND+"Content-Type: "+MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(t.getAbsolutePath()))+LINEND+LINEND);
						FileInputStream tis=new FileInputStream(t);
						mByte=new byte[tis.available()];
						tis.read(mByte);
						tis.close();
					}
					out.write(mByte);
					out.writeBytes(LINEND);
					requestString+=key+"="+tempval+"&";
				}
				// The closing delimiter is the boundary with "--" on both sides.
				out.writeBytes(PREFIX + BOUNDARY + PREFIX + LINEND);  
			}
	        out.flush();
			out.close();
			LogTest.logprint("Post Send:"+StringUrl+"____"+requestString);
			// This call sends the request and blocks until the status line arrives.
			int responseCode = httpConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) { 
				StringBuffer sb = new StringBuffer();
				BufferedReader responseReader = new BufferedReader(
				new InputStreamReader(httpConn.getInputStream(),"utf-8"));
				String readLine;
				// readLine drops line breaks, so a multi-line response comes back joined with no
				// separators.
				while ((readLine = responseReader.readLine()) != null) { 
					sb.append(readLine);
				} 
				responseReader.close(); 
				LogTest.logprint("Post Return:"+sb.toString());
				return sb.toString();
			}else if(responseCode==HttpURLConnection.HTTP_INTERNAL_ERROR){     
				throw new Exception("服务器错误 ");
			}else{
				throw new Exception(responseCode+"");
			}
		}catch (MalformedURLException e){ 
			// times counts down on each retry; the public overload passes 2, so one post makes at
			// most three attempts before the network error is thrown.
			if(times>0)
			{
				return syncPost(StringUrl, jsonSend,times-1,isMultipart);
			}
			LogTest.logprint("MalformedURLException:"+e.getMessage());
			throw new Exception(STR_Error_NET);
		}catch (IOException e){
			if(times>0)
			{
				return syncPost(StringUrl, jsonSend,times-1,isMultipart);
			}
			LogTest.logprint("IOException:"+e.getMessage());
			throw new Exception(STR_Error_NET);
		}finally{
			// 无论结果如何都断开连接, 释放套接字
			if(httpConn!=null)
			{
				// This also runs after a nested retry returns, so each attempt's connection is
				// closed.
				httpConn.disconnect();
			}
		}
	}
	
	/**
	 * 
	 * @param StringUrl  request url
	 * @param json  request json obj
	 * @param isMultipart   just send a file to server set true
	 * @return   when success return response from server
	 * @throws Exception  if exception got 
	 */
	public static String syncPost(String StringUrl,JSONObject json,boolean isMultipart) throws Exception
	{
		final int repeatRequestTimes=2;
		return syncPost(StringUrl, json,repeatRequestTimes, isMultipart);
	}
	
	
	public void run()
	{
		Message message = new Message();
		Bundle  bundle = new Bundle();
		// STATUS starts false, so any exception leaves it false and only a returned body sets it
		// true.
		bundle.putBoolean("STATUS", false);
		try {
			bundle.putString("RES", MyPostThread.syncPost(StringUrl, requestJSON,isMultipart));
			bundle.putBoolean("STATUS", true);
		} catch (Exception e) {
			// Carries the exception message, such as the network-error text or a status code like
			// "404".
			bundle.putString("ERRORMSG", e.getMessage());
		}
		message.setData(bundle);
		// With no handler the result is computed and then dropped.
		if(MsgHandler!=null)
			MsgHandler.sendMessage(message);
	}

	
	
}
