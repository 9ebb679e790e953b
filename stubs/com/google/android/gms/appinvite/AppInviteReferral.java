// Stand-in for App Invites' referral reader (com.google.android.gms.appinvite.AppInviteReferral),
// which is not available here. A referral is an Intent carrying the two extras named below.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {
    /** Extra with the invitation id of a referral. */
    public static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    /** Extra with the deep link of a referral. */
    public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";

    private AppInviteReferral() {
    }

    public static boolean hasReferral(Intent referralIntent) {
        return referralIntent != null
                && (referralIntent.hasExtra(EXTRA_INVITATION_ID) || referralIntent.hasExtra(EXTRA_DEEP_LINK));
    }

    public static String getInvitationId(Intent referralIntent) {
        return referralIntent == null ? null : referralIntent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static String getDeepLink(Intent referralIntent) {
        return referralIntent == null ? null : referralIntent.getStringExtra(EXTRA_DEEP_LINK);
    }
}
