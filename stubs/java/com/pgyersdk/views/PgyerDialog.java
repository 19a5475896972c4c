// Stand-in for the Pgyer SDK's PgyerDialog: the title colour of the feedback dialog.
package com.pgyersdk.views;

public class PgyerDialog {
    private static String titleBackgroundColor = "#329da3";

    public static void setDialogTitleBackgroundColor(String color) {
        titleBackgroundColor = color;
    }

    public static String getDialogTitleBackgroundColor() {
        return titleBackgroundColor;
    }
}
