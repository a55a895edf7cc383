/*
 * Exposes the metadata theme and applies its two colors to snackbars.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/**
 * The theme of the metadata: dark or light, and its colors.
 */
public class ThemeManager {

    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDarkTheme;
    }

    public MetadataTheme getThemeConfig() {
        return theme;
    }

    /** Gives the snackbar the action bar's color and its action the button color. */
    public void styleSnackbar(Snackbar snackbar) {
        // Color.parseColor throws on a string it cannot parse, so both theme color strings need
        // valid color values.
        snackbar.getView().setBackgroundColor(Color.parseColor(theme.ActionBarBgColor));
        snackbar.setActionTextColor(Color.parseColor(theme.FloatActionButtonBgColor));
    }
}
