/*
 * Theme colors as strings for Color.parseColor, plus the dark flag.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public boolean IsDarkTheme;
}
