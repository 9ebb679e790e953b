// Stand-in for App Invites (com.google.android.gms.appinvite.AppInviteInvitation), which is not
// available here. The invitation becomes a plain text share intent (title as subject, message,
// deep link and call-to-action in the text); no invitation ids come back from it.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {
    /** Extra a result Intent may carry with the ids of the invitations sent. */
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.INVITATION_IDS";

    private AppInviteInvitation() {
    }

    /**
     * The ids of the invitations sent, from an OK result; an empty array otherwise.
     */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK || result == null) {
            return new String[0];
        }
        String[] ids = result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids == null ? new String[0] : ids;
    }

    public static final class IntentBuilder {
        private final String title;
        private String message;
        private Uri deepLink;
        private Uri customImage;
        private String callToActionText;

        public IntentBuilder(String title) {
            this.title = title;
        }

        public IntentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public IntentBuilder setCustomImage(Uri customImage) {
            this.customImage = customImage;
            return this;
        }

        public IntentBuilder setCallToActionText(String callToActionText) {
            this.callToActionText = callToActionText;
            return this;
        }

        public Intent build() {
            StringBuilder text = new StringBuilder();
            if (message != null) {
                text.append(message);
            }
            if (callToActionText != null) {
                text.append(text.length() > 0 ? "\n" : "").append(callToActionText);
            }
            if (deepLink != null) {
                text.append(text.length() > 0 ? "\n" : "").append(deepLink.toString());
            }
            // A plain share intent, while the real builder returns an intent for the App Invites
            // screen, whose result carries the invitation ids.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            if (customImage != null) {
                intent.putExtra(Intent.EXTRA_STREAM, customImage);
            }
            return intent;
        }
    }
}
