package unnamed;

import javax.microedition.lcdui.Font;

/**
 * UI font metrics shared by all screens. GameScreen implements this interface; other classes use
 * the qualified names.
 */
public interface UiConstants {
    /** The UI font: the medium system font, or the small one when medium is taller than 18 px. */
    Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() > 18
            ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
            : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Line height of FONT. */
    int FONT_HEIGHT = FONT.getHeight();
    /** Width of one CJK character; used as the horizontal inset of text boxes. */
    int TEXT_INSET = FONT.stringWidth("\u8fdb");
}
