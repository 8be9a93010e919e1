/*
 * Uploads one local file to a block-based storage service over several HTTP round trips, each one
 * carried out by this same request object. onPreExecute opens the file once, compressing large
 * images into a temporary copy first. It then reads the token map and sets up the first /mkblk/
 * call, with the first chunk as its body. Each onDoingExecute reads the server's JSON, checks the
 * chunk's CRC32, moves the byte and block counters forward, and rewrites the URL, headers and body
 * for the next /bput/, /mkblk/ or final /rs-mkfile/ step. The counters, mParameter and the open
 * RandomAccessFile are state shared by these calls, so the steps must run in order on one
 * instance.
 */
package com.quanora.framework.basiclibrary.http.upload;

import android.graphics.Bitmap;

import com.quanora.framework.basiclibrary.http.HttpOperateException;
import com.quanora.framework.basiclibrary.http.HttpRequest;
import com.quanora.framework.basiclibrary.http.HttpResponse;
import com.quanora.framework.basiclibrary.http.HttpThread;
import com.quanora.framework.basiclibrary.http.listener.TokenCallback;
import com.quanora.framework.basiclibrary.http.util.BitmapUtils;
import com.quanora.framework.basiclibrary.http.util.FileUtil;
import com.quanora.framework.basiclibrary.http.util.Tools;
import com.quanora.framework.basiclibrary.log.PALog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUploadContinueRequest extends HttpRequest {
	private final String TAG = "HttpUploadContinueRequest";
	private final String FILE_ONLY_READ = "r";

	/**
	 * Type codes are compared as strings. In this class only FILE_TYPE_IMAGE changes behaviour, by
	 * turning on compression, and only BIZ_TYPE_PRIVATE does, by dropping the host URL.
	 */
	public static final String FILE_TYPE_OTHER = "0";
	public static final String FILE_TYPE_VIDEO = "3";
	public static final String FILE_TYPE_IMAGE = "1";
	public static final String FILE_TYPE_SOUND = "2";
	public static final String BIZ_TYPE_COMM = "1";
	public static final String BIZ_TYPE_PRIVATE = "0";

	private String mFilePath;
	private long mUpLoadFileLength;
	/**
	 * Bytes the server has accepted so far. The same value is the read offset for the next chunk
	 * and the progress figure that gets posted.
	 */
	private long mHasUploadBytes;
	private int mBlockCount;
	/**
	 * Index of the block being filled; it moves on only when a new /mkblk/ step is prepared.
	 */
	private int mCurBlockIndex;
	/**
	 * Opened in onPreExecute, and being non-null marks setup as done; it is closed before the
	 * /rs-mkfile/ step.
	 */
	private RandomAccessFile mFileIO;
	/**
	 * Holds the checksum from the last chunk of each block, by block index; these are joined to
	 * form the /rs-mkfile/ body.
	 */
	private String[] mCheckSumArrary;

	/**
	 * Body of the current step; it is cleared after each chunk the server accepts.
	 */
	private byte[] mParameter;// 参数字段
	private String mInitJsonMessage;// 对应的json
	private final String mFileType;// 文件类型
	private final String mBizType;// 文件所属类型
	private String mHostUrl;// 文件上传成功后返回的bucket对应的URL
	private int mMaxMeasureHeight = 960;// 上传的图片的压缩的像素的高度
	private int mMaxMeasureWidth = 960;// 上传的图片的压缩的像素的宽度
	private String mTempFilePath;// 压缩存在本地以后的文件的路径，可用于取消文件

	private TokenCallback mTokenCallback;
	private String mBucketName;
	private String mUploadFileName;

	/**
	 * Null path, type and biz type become empty strings so equals and onPreExecute never see null;
	 * an empty path makes isComplete return false.
	 */
	public HttpUploadContinueRequest(String filePath, String fileType, String bizType,
			TokenCallback tokenCallback) {
		super(null, "POST");
		mFilePath = filePath == null ? "" : filePath;
		mHasUploadBytes = 0;
		mFileType = fileType == null ? "" : fileType;
		mBizType = bizType == null ? "" : bizType;
		this.mTokenCallback = tokenCallback;
	}

	public HttpUploadContinueRequest(String filePath, String initJsonMessage, String fileType, String bizType,
			TokenCallback tokenCallback) {
		super(null, "POST");
		mFilePath = filePath == null ? "" : filePath;
		mInitJsonMessage = initJsonMessage;
		mFileType = fileType == null ? "" : fileType;
		mBizType = bizType == null ? "" : bizType;
		this.mTokenCallback = tokenCallback;
	}

	private void setBucketName(String bucketName) {
		this.mBucketName = bucketName;
	}

	public String getFileType() {
		return mFileType;
	}

	public String getBizType() {
		return mBizType;
	}

	public void setTokenCallback(TokenCallback tokenCallback) {
		this.mTokenCallback = tokenCallback;
	}

	@Override
	public boolean isComplete() {
		if (Tools.isEmpty(mFilePath)) {
			PALog.e(TAG, "httpFrame 上传的文件不能为空");
			return false;
		}
		return true;
	}

	@Override
	public Object getParamData() throws Exception {
		return mParameter;
	}

	@Override
	public int getFirstLevel() {
		return mFirstLevel;
	}

	@Override
	public int getRequestType() {
		return 3;
	}

	@Override
	public HttpResponse createErrorResponse(int orderStateCode,
			HttpRequest httpRequest) {
		return new HttpUploadContinueResponse(orderStateCode, httpRequest);
	}

	@Override
	public void onPreExecute(HttpURLConnection urlConnection) throws Exception {
		
	}

	@Override
	public HttpResponse onPreExecute() throws Exception {
		// The null check makes setup run once per instance, so later calls for the following steps
		// leave the counters as they are.
		if (mFileIO == null) {
			File upLoadFile = new File(mFilePath);
			// This uses integer division: a 153,600-byte image gives 150 and is sent as it is,
			// while a 154,624-byte image gives 151. The larger one is decoded with the 960 by 960
			// limits, written to a temporary file, and that copy is uploaded instead.
			if (FILE_TYPE_IMAGE.equals(mFileType) && upLoadFile.length() / 1024 > 150) {
				String fileType = FileUtil.getExtensionName(mFilePath);
				Bitmap bitmap = BitmapUtils.getBitmap(mFilePath, mMaxMeasureWidth, mMaxMeasureHeight, null);

				mTempFilePath = FileUtil.compressImagePath(bitmap, FileUtil.getFolderPath(mFilePath), fileType);
				mFileIO = new RandomAccessFile(mTempFilePath, FILE_ONLY_READ);
			} else {
				mFileIO = new RandomAccessFile(mFilePath, FILE_ONLY_READ);
			}

			// The length comes from the file actually sent, which is the temporary copy when the
			// image was compressed.
			mUpLoadFileLength = mFileIO.length();
			mBlockCount = HttpUploadUtil.getBlockCount(mUpLoadFileLength);
			mCheckSumArrary = new String[mBlockCount];
			mCurBlockIndex = 0;
			mHasUploadBytes = 0;

			 HashMap<String, String> uploadTokenMap = getToken();
			 String bucketName = getBucketName(uploadTokenMap.get(TokenCallback.KEY_ETC));
			 String jid = uploadTokenMap.get(TokenCallback.KEY_JID);
			 // The remote name is the jid, then FileUtil.getTimeMillisFileName(), then the
			 // extension of the original path, not of the temporary copy.
			 String fileName = jid + FileUtil.getTimeMillisFileName() + "." + FileUtil.getExtensionName(getFilePath());
			 setBucketName(bucketName);
			 setFileName(fileName);
			 setUploadHeader(uploadTokenMap.get(TokenCallback.KEY_TOKEN), null);
			 
			 // For private business files no host URL is kept, so the final response's download
			 // URL is only the file key.
			 if(!mBizType.equals(BIZ_TYPE_PRIVATE)){
			 mHostUrl = uploadTokenMap.get(TokenCallback.KEY_ETC);
			 }
			
			// The first chunk is read at offset 0 of block 0, and the URL asks /mkblk/ for that
			// block's length.
			mParameter = HttpUploadUtil.nextChunk(mFileIO, mHasUploadBytes, mUpLoadFileLength,
					mCurBlockIndex, mBlockCount);
			setUrl(HttpUploadUtil.UP_HOST
					+ "/mkblk/"
					+ HttpUploadUtil.makeBlockLength(mHasUploadBytes, mUpLoadFileLength,
							mCurBlockIndex, mBlockCount));
		}
		return null;
	}

	private String getBucketName(String etc){
		int begin = etc.indexOf("//");
		int end = etc.indexOf(".");
		return etc.substring(begin+2, end);
	}
	
	@Override
	public HttpResponse onDoingExecute(HttpURLConnection urlConnection) throws Exception {
		InputStream inputStream = urlConnection.getInputStream();
		long responseLength = urlConnection.getContentLength();
		HttpUploadContinueResponse httpResposne = null;
		String postResponseData = Tools.inputStream2String(inputStream);
		JSONObject jsonData = new JSONObject(postResponseData);
		// A /rs-mkfile/ URL means the last step just ran: the generated file name is put into the
		// JSON under "key", and the final response is built with no continuation request.
		if (mUrl.contains("/rs-mkfile/")) {
			jsonData.put(HttpUploadContinueResponse.KEY_FILE_NAME, getFileName());
			httpResposne = new HttpUploadContinueResponse(0, this, jsonData,	mHostUrl);
		} else {
			// The ctx and host from a chunk reply address the next /bput/ or /rs-mkfile/ call; any
			// missing field throws JSONException.
			String ctx = jsonData.getString("ctx");
			String checksum = jsonData.getString("checksum");
			String host = jsonData.getString("host");
			// A CRC mismatch throws before any counter moves, so the chunk is never counted.
			if (!checkUploadSrc32(jsonData,mParameter)) {
				throw new Exception("onDoingExecute  实质上传的文件和想要上传得文件不一致");
			}
			// The chunk must be counted before isBlockEnd, because both the block-end test and the
			// next chunk's offset read the updated total.
			mHasUploadBytes += mParameter.length;
			mParameter = null;
			if (HttpUploadUtil.isBlockEnd(mHasUploadBytes, mUpLoadFileLength, mBlockCount,
					mCurBlockIndex)) {
				mCheckSumArrary[mCurBlockIndex] = checksum;
				// With two blocks, this branch is reached twice: the first time the byte total is
				// short of the length, so a new block starts; the second time the make-file
				// request is built.
				if (mHasUploadBytes == mUpLoadFileLength) {
					PALog.i(TAG, 
							"httpFrame " + " threadName:"+ Thread.currentThread().getName()  + " onDoingExecute  上传文件成功,正在请求服务器创建文件");
					httpResposne = getMakeFileResponse(host, mCheckSumArrary, mBucketName, mFileIO,
							mUpLoadFileLength);
				} else {
					PALog.i(TAG,
							"httpFrame " + " threadName:"+ Thread.currentThread().getName() +" onDoingExecute  已经成功地处理了" + mCurBlockIndex + "大块,正在构建下一块");
					httpResposne = getNextBlockResponse(mHasUploadBytes, mUpLoadFileLength,
							mCurBlockIndex, mBlockCount, mFileIO);
				}
			} else {
				PALog.i(TAG,
						"httpFrame " + " threadName:"+ Thread.currentThread().getName() +" onDoingExecute  已经成功地处理了一个小块,正在构建下一个小块");
				httpResposne = getNextChunkResponse(host, ctx, mHasUploadBytes, mUpLoadFileLength,
						mCurBlockIndex, mBlockCount, mFileIO);
			}
			PALog.i(TAG, "httpFrame " + " threadName:"+ Thread.currentThread().getName()  + " onDoingExecute  已上传:" + mHasUploadBytes
							+ "  总大小:" + mUpLoadFileLength + "  当前块:" + mCurBlockIndex + "  总块数:"
							+ mBlockCount);
		}
		// Progress is posted after every step, the final make-file reply included.
		postUploadProgress();
		return httpResposne;
	}

	/**
	 * 检测上传字节的校验值 相同返回 true 不相同返回false
	 * */
	private boolean checkUploadSrc32(JSONObject jsonData,byte[] uploadBytes) throws JSONException {
		// org.json returns Integer or Long for the crc32 number depending on its size. Any other
		// type counts as 0, which fails unless the local CRC is also 0.
		long serverCrc = 0L;
		Object serverValue = jsonData.get("crc32");
		if (serverValue instanceof Long) {
			serverCrc = (Long) serverValue;
		} else if (serverValue instanceof Integer) {
			serverCrc = (Integer) serverValue;
		} else {
			serverCrc = 0L;
		}
		CRC32 localCrc = new CRC32();
		localCrc.update(mParameter, 0, mParameter.length);
		if (serverCrc != localCrc.getValue()) {
			PALog.e(TAG,
					"httpFrame " + " threadName:"+ Thread.currentThread().getName()  + " onDoingExecute  实质上传的文件和想要上传得文件不一致");
			return false;
		}
		return true;
	}

	private HttpUploadContinueResponse getNextChunkResponse(final String host, String ctx,
			long hasUploadBytes, long uploadFileLength, int curBlockIndex, int blockCount,
			RandomAccessFile randomAccessFile) throws Exception {
		// The token is read from the callback again for every step, and the header map is rebuilt
		// without Content-Type.
		String token = getTokenStr();
		setUploadHeader(token, null);
		setUrl(host 
								+ "/bput/" 
								+ ctx 
								+ "/" 
								+ HttpUploadUtil.getBlockOffset(hasUploadBytes, uploadFileLength,
										curBlockIndex, blockCount));
		// Reads the next chunk within the current block from the updated offset; the block index
		// stays the same.
		mParameter = HttpUploadUtil.nextChunk(randomAccessFile, hasUploadBytes, uploadFileLength,
				curBlockIndex, blockCount);
		return new HttpUploadContinueResponse(0, this, this);
	}

	private HttpUploadContinueResponse getNextBlockResponse(long hasUploadBytes,
			long upLoadFileLength, int curBlockIndex, int blockCount, RandomAccessFile fileIO)
			throws Exception {
		String token = getTokenStr();
		setUploadHeader(token, null);
		setUrl(HttpUploadUtil.UP_HOST
								+ "/mkblk/"
								+ HttpUploadUtil.makeBlockLength(hasUploadBytes, upLoadFileLength,
										curBlockIndex, blockCount));
		// The chunk and the block length are worked out from the index before it moves on; only
		// after that does mCurBlockIndex step to the new block.
		mParameter = HttpUploadUtil.nextChunk(fileIO, hasUploadBytes, upLoadFileLength,
				curBlockIndex, blockCount);
		++mCurBlockIndex;
		return new HttpUploadContinueResponse(0, this, this);
	}

	private HttpUploadContinueResponse getMakeFileResponse(final String host,
			String[] checkSums, String bucketName, RandomAccessFile fileIO,
			long upLoadFileLength) throws Exception {
		// The file is closed here because no further chunks are read; the make-file body holds
		// only the joined block checksums.
		fileIO.close();
		// The URL is host/rs-mkfile/, the encoded "bucket:fileName" key, /fsize/ and the total
		// length, then the encoded MIME type, e.g. .../fsize/2048/mimeType/....
		String key = bucketName + ":" + getFileName();
		String mimeType = "application/octet-stream";
		String keyparam = "/mimeType/" + HttpUploadUtil.urlsafeEncodeString(mimeType.getBytes());

		String token = getTokenStr();
		String content = "application/octet-stream";
		setUploadHeader(token, content);
		setUrl(host
								+ "/rs-mkfile/"
								+ HttpUploadUtil.urlsafeEncodeString(key.getBytes())
								+ "/fsize/"
								+ ""
								+ String.valueOf(upLoadFileLength) + keyparam);
		mParameter = HttpUploadUtil.getCheckSums(checkSums);
		return new HttpUploadContinueResponse(0, this, this);
	}

	private void setFileName(String fileName) {
		this.mUploadFileName = fileName;
	}

	private String getFileName() {
		return mUploadFileName;
	}

	/**
	 * Builds a new map on each call, so headers from an earlier step are not in it; a null
	 * argument leaves its header out.
	 */
	private void setUploadHeader(String token, String contentType) {
		HashMap<String, Object> uploadHeaderMap = new HashMap<String, Object>();
		if (token != null) {
			uploadHeaderMap.put("Authorization", "UpToken " + token);
		}
		if (contentType != null) {
			uploadHeaderMap.put("Content-Type", contentType);
		}

		setHeaderMap(uploadHeaderMap);
	}

	/**
	 * 获取 包含Token字符串 和 下载路径字符串 的 HashMap 供外部实现
	 * */
	private HashMap<String, String> getToken() throws Exception {
		// Without a callback the map comes from AuthPolicy.getDefaultToken(); a callback that
		// returns null stops the step with an exception.
		if(mTokenCallback == null){
			return AuthPolicy.getDefaultToken();
			
		}
		
		HashMap<String, String> token = mTokenCallback.getToken(this); // 供用户实现

		if (token == null) {
		PALog.e(TAG, "httpFrame " + " threadName:"+  Thread.currentThread().getName() + " getToken  token 获取失败");
			throw new Exception("httpFrame getToken  token 获取失败");
		}
		return token;
	}

	/**
	 * 获取Token字符串
	 * */
	private String getTokenStr() throws Exception {
		HashMap<String, String> uploadTokenMap = getToken();
		if (uploadTokenMap != null) {
			return uploadTokenMap.get(TokenCallback.KEY_TOKEN);
		} else {
		PALog.e(TAG, "httpFrame " + " threadName:"+  Thread.currentThread().getName() +  " getTokenStr  token 获取失败");
			return null;
		}
	}

	private void postUploadProgress() throws HttpOperateException {
		HttpThread.postUploadProgress(this, mHasUploadBytes, mUpLoadFileLength);
	}

	@Override
	public void onPostExecute(boolean success) {
		// Deletes the compressed temporary copy after the request ends, whatever the value of
		// success.
		FileUtil.deleteFile(mTempFilePath, true);
	}

	@Override
	public boolean equals(Object o) {
		// Two requests are equal when path, file type and biz type match; the callback and upload
		// progress are not compared.
		if (o instanceof HttpUploadContinueRequest) {
			HttpUploadContinueRequest tempData = (HttpUploadContinueRequest) o;
			if (mFilePath.equals(tempData.getFilePath()) && mFileType.equals(tempData.getFileType())
					&& mBizType.equals(tempData.getBizType())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private String getFilePath() {
		return mFilePath;
	}

}
