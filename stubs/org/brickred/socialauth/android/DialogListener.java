// Stand-in for socialauth's sign-in listener (org.brickred.socialauth.android.DialogListener), which
// is not available here.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
