/*
 * Stand-in for the media player library's DefaultRenderersFactory (stubs/): no playback is
 * rebuilt, so it only holds the context it was made with.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public final Context context;

    /**
     * Only keeps the context; ExoPlayer's factory builds the player's renderers.
     */
    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
