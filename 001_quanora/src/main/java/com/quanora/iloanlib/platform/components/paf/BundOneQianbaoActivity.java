package com.quanora.iloanlib.platform.components.paf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quanora.framework.basiclibrary.log.PALog;
import com.quanora.iloanlib.R;
import com.quanora.iloanlib.platform.activity.PABaseActivity;
import com.quanora.iloanlib.platform.components.login.dto.UserDTO;
import com.quanora.iloanlib.platform.utils.CommonUtil;
import com.quanora.iloanlib.platform.utils.CustomDialogFactory;
import com.quanora.iloanlib.platform.utils.EnvHandle;
import com.quanora.iloanlib.platform.utils.HttpPostTask;
import com.quanora.iloanlib.platform.utils.HttpPostTaskAddHeader;
import com.quanora.iloanlib.platform.utils.LoginManager;
import com.quanora.iloanlib.platform.utils.SecurityUtils;
import com.quanora.iloanlib.platform.utils.ToastUtil;
import com.tendcloud.tenddata.kpl.TCAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") 
public class BundOneQianbaoActivity extends PABaseActivity {
	private String applNo = "";
	/**
	 * Taken from the redirect URL in shouldOverrideUrlLoading, then sent by both getTokenByCode
	 * and sendSSTokenCode.
	 */
	private String code = "";
	/**
	 * Set from the token reply in dispatch, then RSA-encoded by sendSSTokenCode and returned in
	 * the result intent.
	 */
	private String access_token = "";
	private UserDTO userDto = null;
	private WebView paymentWebView = null;
	
	public static final String ENCRYPTION_REQUEST_MSG_URL = "/V2/business/encryptionRequestMsg.do";
	/**
	 * Each *_FLAG value is the Message.what that an HTTP task or the retry thread posts to
	 * handler, and dispatch switches on it.
	 */
	public static final int ENCRYPTION_REQUEST_MSG_URL_FLAG = 1134;
	public static final int BOUND_ONEQIANBAO_DISCONNECTED_URL_FLAG = 1062;
	public static final int GET_TOKEN_BY_CODE_URL_FLAG = 1049;
	public static final String SEND_TOKEN_CODE_URL_V2  = "/V2/pay/savePayToken.do";  
	public static final int SEND_TOKEN_CODE_URL_FLAG_V2 = 1090;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return; // re-created by the system: PABaseActivity has closed the SDK screens
		}
		setContentView(R.layout.frequent_question);
		
		// requestEncryptionMsg dereferences userDto right away, so a logged-in user must exist
		// before this screen opens.
		if(userDto == null){
			userDto = LoginManager.getInstance().getLoginUser();
		}
		
		// Pairs with the TCAgent.onPause and onResume calls below, which report this screen's
		// sessions.
		TCAgent.init(getApplication());  
		TCAgent.setReportUncaughtExceptions(true); 
		
		Intent intent = getIntent();
		applNo=intent.getStringExtra("applNo");
		// First step of the chain. Its reply comes back through handler with
		// ENCRYPTION_REQUEST_MSG_URL_FLAG.
		requestEncryptionMsg();
	}
	
	/**
	 *	请求加密报文
	 */
	private void requestEncryptionMsg() {
		String curVer=CommonUtil.getVersion(this);//获得APP版本号
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("scope", "user:balance placeorder headlesspayment"));
		nameValuePairs.add(new BasicNameValuePair("mustLogout", "1"));//每次请求页面都需要重新登录
		// Mobile, name and ID number are RSA-encoded before sending. The account id and session
		// token go as plain values.
		nameValuePairs.add(new BasicNameValuePair("mobile", SecurityUtils.RSAEncode(userDto.getMobile())));
		nameValuePairs.add(new BasicNameValuePair("name", SecurityUtils.RSAEncode(userDto.getCustName())));
		nameValuePairs.add(new BasicNameValuePair("idNumber", SecurityUtils.RSAEncode(userDto.getId())));
		nameValuePairs.add(new BasicNameValuePair("os", "A"));
		nameValuePairs.add(new BasicNameValuePair("accountId", userDto.getAccountId()));
		nameValuePairs.add(new BasicNameValuePair("token", userDto.getToken()));
		nameValuePairs.add(new BasicNameValuePair("curVer", curVer));
		String requestURL = EnvHandle.getInstance().getIpHttpsUrl()+ENCRYPTION_REQUEST_MSG_URL;
		new HttpPostTask(requestURL, handler, ENCRYPTION_REQUEST_MSG_URL_FLAG).execute(nameValuePairs);
	}
	
	
	// 移除系统自带的JS接口
	@SuppressLint("NewApi")
	private void addJsSafe(){     
		 // removeJavascriptInterface exists only from API 11, so older devices skip the removal.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {      
		  paymentWebView.removeJavascriptInterface("searchBoxJavaBridge_");     
		  paymentWebView.removeJavascriptInterface("accessibility");     
		  paymentWebView.removeJavascriptInterface("accessibilityTraversal");  
		 } 
	}
	
	/**
	 *	加载页面
	 */
	@SuppressLint("NewApi")
	private void initData(String requestMsg) { 
		paymentWebView = (WebView) findViewById(R.id.myWebView1);
	
		WebSettings webSettings = paymentWebView.getSettings();  
		//不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//支持JS
		webSettings.setJavaScriptEnabled(true);

		// Runs after JavaScript is enabled and before any URL is loaded, so no page can reach the
		// removed interfaces.
		addJsSafe();
		
		// 禁用缓存  
		webSettings.setAppCacheEnabled(false);  
		// Together with LOAD_NO_CACHE and the disabled app cache, this keeps the authorization
		// page from reusing content from an earlier bind.
		paymentWebView.clearCache(true);
		
		//允许访问文件
		webSettings.setAllowFileAccess(true);  
		
			// The client drives the progress dialog, catches the redirect that ends authorization,
			// and handles load failures.
			paymentWebView.setWebViewClient(new WebViewClient(){  
			@Override  
			public void onPageFinished(WebView view, String url) { 
				CustomDialogFactory.closeProcessDialog();
				super.onPageFinished(view, url);  
			}  
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A dialog opens for every page start and onPageFinished closes it, so redirects
				// inside the page show a spinner each time.
				CustomDialogFactory.showProcessDialog(BundOneQianbaoActivity.this, "", true);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override  
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				if (url.contains("http://success")) {
					String startString = "http://success/?";
					try {
						String codes = url.substring(startString.length());
						String[] pairStrings = codes.split("&");
						
						// Any query mentioning "error" counts as failure, so the screen closes
						// with RESULT_CANCELED left unset.
						if(!codes.contains("errorcode") && !codes.contains("error")){
							String[] codeString = pairStrings[0].split("=");
							code = codeString[1];
							
							// The handler closes the dialog when the token reply arrives.
							CustomDialogFactory.showProcessDialog(BundOneQianbaoActivity.this, "", true);
							getTokenByCode();
						}else{
							
							String errorCode = "";
							
							if(codes.contains("errorcode")){
								errorCode = codes.substring("errorcode=".length());
							}else{
								errorCode = codes.substring("error=".length());
								
							}
							
							ToastUtil.show(BundOneQianbaoActivity.this, "无法绑定壹钱包，请稍候再试!");
							view.stopLoading();  
							finish();  
						}
						
					} catch (Exception e) {
						Toast.makeText(BundOneQianbaoActivity.this, "系统繁忙，请稍后再试(P01)", Toast.LENGTH_LONG).show();
					}
					return true;
				} else {  
					// Every other URL is loaded in this same WebView, and returning true keeps the
					// system browser from taking over.
					view.loadUrl(url);   
					return true;  
				}  
			}  
			
			@Override  
			public void onReceivedError(WebView view, int errorCode,  
					String description, String failingUrl) {  
				// 连接超时或者网络断开    
				CustomDialogFactory.closeProcessDialog();
				// The failed page is stopped and blanked so no error page stays on screen while
				// the toast shows.
				view.stopLoading();
				view.clearView();
				view.loadUrl("javascript:document.body.innerHTML=\"\"");

				Toast.makeText(BundOneQianbaoActivity.this, "服务器连接超时，请检查网络或重新请求", Toast.LENGTH_LONG).show();
				// The two-second delay lets the toast be read. The message then reaches handler,
				// which runs on the main thread, and the BOUND_ONEQIANBAO_DISCONNECTED case closes
				// the screen.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						}catch (Exception e) {
						}
						handler.sendEmptyMessage(BOUND_ONEQIANBAO_DISCONNECTED_URL_FLAG);
					}
				}).start();
				
				super.onReceivedError(view, errorCode, description, failingUrl);  
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();
			}
		});  
		
		String urlString;
		try {
			
			String merchantId = EnvHandle.getInstance().getPaOneMerchantId();
			String encodeRequestMsg = URLEncoder.encode(requestMsg,"UTF-8");
			
			// requestMsg is URL-encoded because it is placed inside a query string. redirect_uri
			// must match the prefix checked in shouldOverrideUrlLoading.
			urlString = EnvHandle.getInstance().getHttpsPAOneBundUrl()
							+"?response_type=code"
							+"&client_id="+merchantId
							+"&redirect_uri=http://success"
							+ "&version=1.0"
							+"&requestMsg="+encodeRequestMsg;
			urlString = urlString.trim();
			PALog.e("urlString------------", urlString+"");
			paymentWebView.loadUrl(urlString);
			                        	
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, nothing is loaded and the WebView stays empty.
			e.printStackTrace();
		}catch (final OutOfMemoryError e) {
		}
	}
	
	/**
	 * 用code 换 token
	 */
	
	private void getTokenByCode(){
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		// Exchanges the redirect code for an access token, sending the merchant id and key as
		// client credentials. HttpPostTaskAddHeader posts the reply with
		// GET_TOKEN_BY_CODE_URL_FLAG.
		String merchantId = EnvHandle.getInstance().getPaOneMerchantId();
		String client_secret = EnvHandle.getInstance().getPaOneKey();
	
		pairList.add(new BasicNameValuePair("code", code));
		pairList.add(new BasicNameValuePair("client_id", merchantId));
		pairList.add(new BasicNameValuePair("client_secret", client_secret));
		pairList.add(new BasicNameValuePair("grant_type", "Bearer"));
		String url = EnvHandle.getInstance().getHttpsGetTokenByCodeUrl();
		new HttpPostTaskAddHeader(url, handler, GET_TOKEN_BY_CODE_URL_FLAG).execute(pairList);
	}
	
	private void sendSSTokenCode() {
		String curVer=CommonUtil.getVersion(this);
		
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
	
		// Saves the new token on the server for this customer. The token is RSA-encoded, and the
		// original code is sent alongside it. The reply arrives with SEND_TOKEN_CODE_URL_FLAG_V2.
		pairList.add(new BasicNameValuePair("custId", userDto.getCustId()));
		pairList.add(new BasicNameValuePair("code", code));
		pairList.add(new BasicNameValuePair("paPayToken", SecurityUtils.RSAEncode(access_token)));
		pairList.add(new BasicNameValuePair("token", userDto.getToken()));
		pairList.add(new BasicNameValuePair("curVer", curVer));
		pairList.add(new BasicNameValuePair("os", "A"));
		pairList.add(new BasicNameValuePair("_RSAVER", "2.1.0"));
		
		String url = EnvHandle.getInstance().getIpHttpsUrl() + SEND_TOKEN_CODE_URL_V2;
		new HttpPostTask(url, handler, SEND_TOKEN_CODE_URL_FLAG_V2).execute(pairList);
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// Closing the dialog before dispatching means no reply leaves a spinner open, even in
			// branches that do not close it themselves.
			CustomDialogFactory.closeProcessDialog();
			dispatch(msg);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Flow: encrypted request message, then the authorization page, then code, then token, then
	 * the token is saved on the server and returned to the caller. An exception is logged and
	 * shown as a toast.
	 */
	private void dispatch(Message msg){
		try {
			switch(msg.what){
			case ENCRYPTION_REQUEST_MSG_URL_FLAG:
				// A reply without "flag" is not parsed as JSON; the raw text is shown as a toast.
				String responseMsg=msg.obj.toString();
				if(responseMsg.contains("flag")){
					JSONObject jsonObject=new JSONObject(responseMsg);
					String flag=jsonObject.getString("flag");
					String msgString=jsonObject.getString("msg");
					// flag "1" carries data.requestMsg for the page. flag "0" closes silently. Any
					// other flag shows the server's msg.
					if(flag.equals("1")){
						String data=jsonObject.getString("data");
						JSONObject dataJson=new JSONObject(data);
						String requestMsg=dataJson.getString("requestMsg");
						// 加载页面 
						initData(requestMsg);
					}else if(flag.equals("0")){
						CustomDialogFactory.closeProcessDialog();
					}else{
						CustomDialogFactory.closeProcessDialog();
						ToastUtil.show(BundOneQianbaoActivity.this,msgString);	
					}
				}else{
					CustomDialogFactory.closeProcessDialog();
					ToastUtil.show(BundOneQianbaoActivity.this,responseMsg);	
				}
				break;
				
			// 网络连接失败的提示
			case BOUND_ONEQIANBAO_DISCONNECTED_URL_FLAG:
				// Reached only from onReceivedError's delayed thread. The WebView is blanked again
				// before the screen finishes.
				CustomDialogFactory.closeProcessDialog();
				if (paymentWebView != null) {
					paymentWebView.stopLoading();
					paymentWebView.clearView();
					paymentWebView.loadUrl("javascript:document.body.innerHTML=\"\"");
				}
				finish();
				
				break;
				
			// 用code 换 token
			case GET_TOKEN_BY_CODE_URL_FLAG:
				String tokenReply = msg.obj.toString();
				if (tokenReply.contains("access_token")) {
					// A leading byte-order mark is stripped, because JSONObject would reject the
					// reply with it in front.
					if (tokenReply != null && tokenReply.startsWith("\uFEFF")) {
						tokenReply = tokenReply.substring(1);
				    } 
					
					try {	
						JSONObject jsonObject=new JSONObject(tokenReply);
						access_token = jsonObject.getString("access_token");
						
						// The token is stored in access_token before this call, because
						// sendSSTokenCode reads it from that field.
						sendSSTokenCode();
					
					} catch (Exception e) {
						CustomDialogFactory.closeProcessDialog();
						Toast.makeText(BundOneQianbaoActivity.this, "系统繁忙，请稍后再试(P02)", Toast.LENGTH_LONG).show();
					}
				} else {
					CustomDialogFactory.closeProcessDialog();
					Toast.makeText(BundOneQianbaoActivity.this, "系统繁忙，请稍后再试(P02)", Toast.LENGTH_LONG).show();
				}
								
				break;
				
			// 发送token 返回结果
			case SEND_TOKEN_CODE_URL_FLAG_V2:
				
				String saveTokenReply = msg.obj.toString();
				if(saveTokenReply.contains("flag")){
					JSONObject replyJson=new JSONObject(saveTokenReply);
					String flag=replyJson.getString("flag");
					String returnMsg=replyJson.getString("msg");
					if("1".equals(flag)){
						// The token is kept on the shared login user and returned under
						// "paPayToken" with RESULT_OK, so the caller can read it in
						// onActivityResult.
						userDto.setPaPayToken(access_token);
						
						CustomDialogFactory.closeProcessDialog();
						
						Intent intent = new Intent();
						intent.putExtra("paPayToken", access_token);
						setResult(RESULT_OK, intent);
						
						BundOneQianbaoActivity.this.finish();
					}else if ("0".equals(flag)){
						CustomDialogFactory.closeProcessDialog();
					}else if ("7".equals(flag)) {
						String verUrl = "";
						try {
							verUrl = replyJson.getString("verUrl");
						} catch (Exception e) {
						}
						break;
					} else {
						CustomDialogFactory.closeProcessDialog();
						Toast.makeText(BundOneQianbaoActivity.this, returnMsg, Toast.LENGTH_LONG).show();
					}
				}else{
					// A save reply without "flag" is shown verbatim.
					Toast.makeText(BundOneQianbaoActivity.this, saveTokenReply, Toast.LENGTH_LONG).show();
				}
				break;
			}
		} catch (Exception e) {
			PALog.e("~~~error", e.toString());
			Toast.makeText(BundOneQianbaoActivity.this, "系统繁忙，请稍后再试", Toast.LENGTH_LONG).show();
		}
	}
	
	 @Override  
		 public void onBackPressed() {  
		  // Leaving by back marks the bind as cancelled for the caller.
		  setResult(RESULT_CANCELED);
		  finish();  
		 super.onBackPressed();  
		 }  
	 
	 @Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
	 // The back key is consumed here with RESULT_CANCELED, so it closes the screen even while the
	 // WebView has history.
	 if (keyCode == KeyEvent.KEYCODE_BACK) {
		 	setResult(RESULT_CANCELED);
			finish();
		return true;  
	 }  
	 
	 return super.onKeyDown(keyCode, event);  
	}


	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		
		// userDto is filled in again if it is null, because the handler branches dereference it.
		if(userDto == null){
			userDto = LoginManager.getInstance().getLoginUser();
		}
		
		super.onResume();
		TCAgent.onResume(this);
	}
}
