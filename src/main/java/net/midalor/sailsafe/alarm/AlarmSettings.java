package net.midalor.sailsafe.alarm;

/**
 * Alarm settings.
 */
public class AlarmSettings {

    /**
     * A new instance is hidden until setVisible(true) is called; name stays null and speed and
     * degrees stay 0 until set.
     */
    private boolean visible = false;
    private int speed;
    private String name;
    private int degrees;

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getName() {
        return name;
    }

    public void setDegrees(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }

}
