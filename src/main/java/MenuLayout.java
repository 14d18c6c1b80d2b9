/**
 * Positions, in pixels of the 400x240 picture, of the options screen rows (Application.updateOptions):
 * a left and a right column, rows 0 to 3 with the map row shown, rows 1 to 3 in the compact layout.
 */
final class MenuLayout {
    static final int leftX = 80, rightX = 280;
    /**
     * Rows sit 40 pixels apart from 60; the columns are 200 apart.
     */
    static final int leftRow0 = 60, leftRow1 = 100, leftRow2 = 140, leftRow3 = 180;
    static final int rightRow0 = 60, rightRow1 = 100, rightRow2 = 140, rightRow3 = 180;
    /**
     * The compact layout shifts its rows 20 pixels lower.
     */
    static final int compactLeftRow1 = 80, compactLeftRow2 = 120, compactLeftRow3 = 160;
    static final int compactRightRow1 = 80, compactRightRow2 = 120, compactRightRow3 = 160;
}
