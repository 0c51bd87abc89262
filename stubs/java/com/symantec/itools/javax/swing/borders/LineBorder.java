/*
 * Stand-in for the LineBorder of a GUI-builder library that no registry serves: the thin
 * black line border that StatusDialogMore puts around its value boxes.
 */
package com.symantec.itools.javax.swing.borders;

import java.awt.Color;

public class LineBorder extends javax.swing.border.LineBorder {
    public LineBorder() {
        super(Color.black);
    }
}
