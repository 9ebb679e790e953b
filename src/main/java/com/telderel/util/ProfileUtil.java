/*
 * Decides whether basic profile info is filled, meaning a non-empty nickname, read from the
 * 'member.nick' preference or from MemberDetails; a missing preference or null details count as
 * unfilled.
 */
package com.telderel.util;

import android.content.SharedPreferences;

import com.telderel.domain.MemberDetails;

public class ProfileUtil {

    /**
     * 기본 정보 입력 여부
     */
    public static boolean isFilledBasicInfo(SharedPreferences preferences) {
        String nick = preferences.getString("member.nick", null);

        return !StringUtil.isEmpty(nick);
    }

    /**
     * 기본 정보 입력 여부
     */
    public static boolean isFilledBasicInfo(MemberDetails memberDetails) {
        boolean result = false;

        if (memberDetails != null) {
            result = !StringUtil.isEmpty(memberDetails.getNick());
        }

        return result;
    }
}
