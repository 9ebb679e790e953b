/*
 * Callback for a finished download, reported either by its URL or by its list position.
 */
package com.telderel.listener;

public interface DownloadListener
{
	void onDownloaded(boolean success, String url);

	void onDownloaded(boolean success, int position);
}
