/*
 * Converts a drawn pattern into a digit string that can be stored or compared.
 */
package com.cyritro.haascloudfingerprintlock.mywidgetview.gesturelock;

import java.util.List;

/**
 * 手势密码工具
 */
public class LockPatternUtil {

    /**
     * The pattern as the points' numbers in drawing order, numbering the grid row by row from 0:
     * the top row is 0 1 2, the middle row 3 4 5 and the bottom row 6 7 8. An "L" down the left
     * side and along the bottom is "03678".
     */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            // Row and column are each 0 to 2, so every point gives exactly one digit from 0 to 8:
            // row 2, column 1 gives 7.
            sb.append(cell.getRow() * 3 + cell.getColumn());
        }
        return sb.toString();
    }
}
