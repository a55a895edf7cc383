/*
 * Stand-in for the analytics service (stubs/: not rebuilt). It records the screen names it is
 * given and sends nothing.
 */
package com.appyet.analytics;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    public final List<String> screens = new ArrayList<>();

    public void trackScreen(String name) {
        screens.add(name);
    }
}
