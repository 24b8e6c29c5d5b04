/*
 * Two-way string mapping: convert takes a pattern and revert maps an actual string back.
 */
package com.jrummyapps.android.strings;

public interface StringConverter {

  String convert(String customPattern);

  String revert(String actualString);

}
