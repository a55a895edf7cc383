package com.appyet.view.observablescrollview;

/**
 * Which way a scroll went when the finger left: UP shows later rows, DOWN earlier ones.
 */
public enum ScrollState { STOP, UP, DOWN }
