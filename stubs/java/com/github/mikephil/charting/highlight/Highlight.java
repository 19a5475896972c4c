// Stand-in for MPAndroidChart's Highlight: a selected value (this stand-in selects none).
package com.github.mikephil.charting.highlight;

public class Highlight {
}
