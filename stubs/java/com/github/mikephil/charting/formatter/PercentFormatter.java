// Stand-in for MPAndroidChart's PercentFormatter: marks values to be shown as percentages (this stand-in draws no value labels).
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
