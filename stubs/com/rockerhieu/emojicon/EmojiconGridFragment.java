// Stand-in for emojicon's emoji grid (com.rockerhieu.emojicon.EmojiconGridFragment), which is not
// available here. The app uses only its click listener type; the grid itself is drawn by the
// stand-in EmojiconsFragment.
package com.rockerhieu.emojicon;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment {
    /**
     * Here this is no Fragment and cannot be created.
     */
    private EmojiconGridFragment() {
    }

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
