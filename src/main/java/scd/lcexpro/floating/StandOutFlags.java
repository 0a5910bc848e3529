package scd.lcexpro.floating;

/**
 * Window flag bits, combined by getFlags(id, type) and kept in StandOutUIWindow.flags.
 */
public class StandOutFlags {
    // A title bar with the window name, icon, hide and close buttons above R.id.content
    public static final int FLAG_DECORATION_SYSTEM = 1;
    // Dragging the body (not only the title bar) moves the window
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
    // Moves keep the window inside the screen
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 2;
    // The window may be hidden (removed from the screen but kept)
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 3;
    // Two fingers resize the window
    public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 4;
    // A tap brings the window in front of the others (onBringToFront may cancel it)
    public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TAP = 1 << 5;
    // R.id.content keeps frameResId whether focused or not
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 6;
    // No notification is posted for a hidden window
    public static final int FLAG_NOTIFICATION_HIDDEN_NONE = 1 << 7;
}
