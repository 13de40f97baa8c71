/*
 * Supplies fixed pixel values for the race screen, with no logic beyond constants. GameMIDlet
 * passes one instance to the race screen's init, and loadImage reads an image resource by its
 * path.
 */
import javax.microedition.lcdui.Image;

/**
 * Fixed layout of the race screen: its size and where each part is drawn. The screen width
 * matches the 176-pixel layout that TitleScreen centres on.
 */
public class GameConfig {

    /**
     * Image.createImage throws an IOException when the resource cannot be read, and the exception
     * passes to the caller.
     */
    public Image loadImage(String name) throws Exception {
        return Image.createImage(name);
    }

    public int getScreenWidth() {
        return 176;
    }

    public int getScreenHeight() {
        return 139;
    }

    public int getTurboX() {
        return 112;
    }

    public int getTurboY() {
        return 6;
    }

    /**
     * The Egypt and city icons share x = 11 and differ only in y, 18 and 77. Their selection marks
     * sit 3 pixels up and left of each, at 8,15 and 8,74.
     */
    public int getEgyptIconX() {
        return 11;
    }

    public int getEgyptIconY() {
        return 18;
    }

    public int getCityIconX() {
        return 11;
    }

    public int getCityIconY() {
        return 77;
    }

    public int getSelectionX() {
        return 8;
    }

    public int getEgyptSelectionY() {
        return 15;
    }

    public int getCitySelectionY() {
        return 74;
    }

    public int getCarX() {
        return 88;
    }

    public int getHorizonY() {
        return 80;
    }

    public int getLayer1Y() {
        return 71;
    }

    public int getLayer2Y() {
        return 84;
    }

    public int getCarY() {
        return 140;
    }

    public int getScoreX() {
        return 5;
    }

    public int getScoreY() {
        return 8;
    }

    public int getTimerX() {
        return 75;
    }

    public int getTimerY() {
        return 7;
    }

    public int getSpeedBarX() {
        return 135;
    }

    public int getSpeedBarY() {
        return 6;
    }

    public int getMessageY() {
        return 45;
    }
}
