// Stand-in for emojicon's emoji (com.rockerhieu.emojicon.emoji.Emojicon), which is not available
// here: the emoji's text.
package com.rockerhieu.emojicon.emoji;

/**
 * Holds only the text; the library's Emojicon also carries an icon resource.
 */
public class Emojicon {
    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public static Emojicon fromChars(String chars) {
        return new Emojicon(chars);
    }

    public String getEmoji() {
        return emoji;
    }
}
