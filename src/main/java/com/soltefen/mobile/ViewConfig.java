package com.soltefen.mobile;

/**
 * The masking rule that applies to a view: how its touches are reported, whether its content is
 * masked or sensitive, and which key group encrypts it. Built from the "sensitiveData" rules or
 * taken from the presets in MaskingManager.
 */
public class ViewConfig {

    /**
     * What happens to the touch point on a sensitive view: moved to the view's center, dropped,
     * or shown as it is.
     */
    public enum TouchMode {
        CENTER,
        NONE,
        DISPLAY
    }

    public final TouchMode touchMode;
    /** Which view properties a rule compares: 3 adds the content description, 4 the class name, 5 both. */
    public final int mode;
    public final boolean preferred;
    public final String group;
    public final boolean masked;
    public final boolean sensitive;
    public final boolean unmask;
    public final String label;
    public final String transformation;
    public final String scope;
    /**
     * False for an unmask rule: the view then takes the config of its parent. Views under an
     * active config are collected for text capture and masking.
     */
    public final boolean active;
    public boolean reveal;
    public boolean omitAnalytics;
    public boolean inheritParent;
    public boolean inputSafe;
    public boolean sensitiveChild;
    public boolean ignored;

    public ViewConfig(TouchMode touchMode, int mode, boolean preferred, String group, boolean masked, boolean sensitive,
                      boolean unmask, String label, String transformation, String scope) {
        this.touchMode = touchMode;
        this.mode = mode;
        this.preferred = preferred;
        this.group = group;
        this.masked = masked;
        this.sensitive = sensitive;
        this.unmask = unmask;
        this.label = label;
        this.transformation = transformation;
        this.scope = scope;
        this.active = !unmask;
    }

    /** An unmask rule wins over every other rule matching the same view. */
    public boolean hasPriority() {
        return unmask;
    }

    /** The view's content is shown, so its text may be captured. */
    public boolean isDisplayMode() {
        return !masked;
    }

    public boolean isMasked() {
        return masked;
    }

    /** Sensitive text is blanked with spaces, other masked text with asterisks. */
    public boolean usesSpaceMask() {
        return sensitive;
    }

    public boolean isExcluded() {
        return omitAnalytics;
    }

    @Override
    public String toString() {
        return "ViewConfig{touchMode=" + touchMode + ", mode=" + mode + ", masked=" + masked + ", sensitive=" + sensitive
                + ", unmask=" + unmask + ", reveal=" + reveal + ", group=" + group + ", omitAnalytics=" + omitAnalytics + '}';
    }

    public static class ViewConfigBuilder {
        public TouchMode touchMode = TouchMode.DISPLAY;
        public String scope;
        public boolean masked;
        public String group;
        public int mode = 1;
        public boolean omitAnalytics;
        public boolean unmask;
        public boolean reveal;

        public ViewConfig build() {
            ViewConfig config = new ViewConfig(touchMode, mode, false, group, masked, false, unmask, null, null, scope);
            config.omitAnalytics = omitAnalytics;
            config.reveal = reveal;
            return config;
        }
    }
}
