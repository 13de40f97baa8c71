import javax.microedition.lcdui.Image;

/**
 * Fixed tuning values. The screen width matches the 176-pixel layout that TitleScreen centres on.
 */
public class GameConfig {

    public Image loadImage(String name) throws Exception {
        return Image.createImage(name);
    }

    public int getScreenWidth() {
        // The width is fixed at 176 and does not come from the device.
        return 176;
    }

    public int getTrackLength() {
        return 139;
    }

    public int getHudOffset() {
        return 112;
    }

    public int getLapCount() {
        return 6;
    }

    public int getGearCount() {
        return 11;
    }

    public int getTimerStep() {
        return 18;
    }

    public int getPitCount() {
        return 11;
    }

    public int getSpeedLimit() {
        return 77;
    }

    public int getDriverCount() {
        return 8;
    }

    public int getRaceDelay() {
        return 15;
    }

    public int getCarColorIndex() {
        return 74;
    }

    public int getBoostValue() {
        return 88;
    }

    public int getFuelCapacity() {
        return 80;
    }

    public int getTireWear() {
        return 71;
    }

    public int getSteerRange() {
        return 84;
    }

    public int getHorizonLine() {
        return 140;
    }

    public int getStartSlot() {
        return 5;
    }

    public int getMenuItemCount() {
        return 8;
    }

    public int getLeaderboardSize() {
        return 75;
    }

    public int getDifficultyLevel() {
        return 7;
    }

    public int getBackgroundHeight() {
        return 135;
    }

    public int getCheckpointCount() {
        return 6;
    }

    public int getPenaltyTime() {
        return 45;
    }
}
