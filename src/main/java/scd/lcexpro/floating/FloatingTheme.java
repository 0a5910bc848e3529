package scd.lcexpro.floating;

/** 
 * Save floating theme styles and can be dynamic changed.
*/ 

public class FloatingTheme {
    /**
     * These are mutable statics: an assignment here affects every later reader in the process.
     */
    public static int bgColor = 0xFFEAEAEA;  // Default Light Gray
    public static int bgColorUI = 0xFFFAFAFA; // Default Light Gray
    public static int textColor = 0xDE000000;
    public static int textColorUI = 0x8A000000;
    public static int textColorSecondary = 0x8A000000;
    public static int textSize = 14;
}
