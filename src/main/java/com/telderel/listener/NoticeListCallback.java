/*
 * Callback that receives the NoticeInfo list from a notice list request.
 */
package com.telderel.listener;

import com.telderel.domain.NoticeInfo;

import java.util.List;

public interface NoticeListCallback
{
	/**
	 * @param notices null when the call failed
	 */
	void onGetNoticeList(List<NoticeInfo> notices);
}
