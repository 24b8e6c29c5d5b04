package com.jrummyapps.android.widget.observablescrollview;

/**
 * Which way the content was scrolled between a touch going down and coming up: UP when it moved
 * further down the list (the scroll position grew), DOWN when it went back towards the top.
 */
public enum ScrollState {
  STOP, UP, DOWN
}
