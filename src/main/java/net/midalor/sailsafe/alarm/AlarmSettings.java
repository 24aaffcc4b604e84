package net.midalor.sailsafe.alarm;

/**
 * Alarm settings.
 */
public class AlarmSettings {

    /**
     * A new instance is disabled until setEnabled(true) is called; message stays null and level
     * and delay stay 0 until set.
     */
    private boolean enabled = false;
    private int level;
    private String message;
    private int delay;

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMessage() {
        return message;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

}
