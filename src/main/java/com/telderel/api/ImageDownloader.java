/*
 * Fetches one image, from the AQuery cache or the network, and tells a DownloadListener whether it
 * succeeded. run() blocks its thread by polling the volatile loading flag until the AQuery
 * callback clears it, so the result is known before the listener is called. The URL is either
 * given directly or built from a member's photo, and a position other than -1 switches which
 * listener overload receives the result.
 */
package com.telderel.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.common.helpers.AppLogger;
import com.telderel.domain.MemberInfo;
import com.telderel.global.Application;
import com.telderel.listener.DownloadListener;

public class ImageDownloader implements Runnable {
	private DownloadListener listener = null;
	private MemberInfo member = null;
	private String url;
	private AQuery imageLoader;
	private ImageView imageView;
	/**
	 * Volatile so that the download callback's write is seen by the polling loop in run().
	 */
	private volatile boolean loading = true;
	private boolean success;
	/**
	 * -1 means no position, and the listener then gets the URL instead; an instance built with
	 * position 3 gets onDownloaded(success, 3).
	 */
	private int position = -1;
	private AppLogger logger;
	
	public ImageDownloader(Context context, MemberInfo member, DownloadListener listener) {
		success = false;
		logger = Application.getInstance().logger;
		
		this.member = member;
		this.listener = listener;
		imageLoader = new AQuery(context);
		imageView = new ImageView(context);
		if(member != null) {
			// The member's photo URL with a literal "t" appended is what gets looked up and
			// downloaded; with a null member, url stays null and run() returns at once.
			url = member.getPhoto()+"t";
		}
	}
	
	public ImageDownloader(Context context, String url, int position, DownloadListener listener) {
		success = false;
		logger = Application.getInstance().logger;
		
		this.listener = listener;
		this.url = url;
		this.position = position;
		imageLoader = new AQuery(context);
		imageView = new ImageView(context);
	}
	
	public ImageDownloader(Context context, String url, DownloadListener listener) {
		this(context, url, -1, listener);
	}
	
	
	public ImageDownloader(Context context, MemberInfo member, int position, DownloadListener listener) {
		this(context, member, listener);
		this.position = position;
	}

	@Override
	public void run() {
		try {
			if(member == null && url == null) return;
			Bitmap bitmap = imageLoader.getCachedImage(url, 600);
			if(bitmap == null) {
				if(member == null) {
					logger.d("download photo -> %s", url);
				}
				else {
					logger.d("download photo(%s) -> %s", member.getNick(), url);
				}
				imageLoader.id(imageView).image(url, false, true, 0, 0, new BitmapAjaxCallback() {

					@Override
					public void callback(String url, ImageView iv, Bitmap bitmap,
							AjaxStatus status) {
						if(member == null) {
							logger.d("photo has been downloaded -> %s, result: %d", url, status.getCode());
						}
						else {
							logger.d("photo(%s) has been downloaded -> %s: result: %d", 
								member.getNick(), url, status.getCode());
						}
						// success is written before loading is cleared, and because loading is
						// volatile, run() sees this value once it reads loading as false.
						success = status.getCode() == 200;
						if(!success) {
							logger.d("photo(%s) downloading error -> %s", url, status.getError());
						}
						loading = false;
					}
					
				});
				// wait until the download callback has fired
				while(loading) {
					SystemClock.sleep(10L);
				}
			}
			else {
				success = true;
				logger.d("캐시 이미지 존재: %s", url);
			}
			// This flag is set whether or not the download succeeded.
			if(member != null) {
				member.loadedPhoto = true;
			}
			
			if(listener != null) {
				if(position == -1) {
					listener.onDownloaded(success, url);
				}
				else {
					listener.onDownloaded(success, position);
				}
			}
		}
		catch(Exception e) {
			// Any exception ends here after logging, so the listener is not called in that case.
			logger.e("ImageDownloader.run(): Error -> %s", e.getMessage());
		}
	}

}
