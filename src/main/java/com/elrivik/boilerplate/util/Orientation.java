/*
 * Two orientation constants whose string form is the upper-cased constant name.
 */
package com.elrivik.boilerplate.util;

public enum Orientation
{
  PORTRAIT, LANDSCAPE;

  @Override
  public String toString()
  {
    return name().toUpperCase();
  }
}
