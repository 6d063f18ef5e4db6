/*
 * Holds an immutable integer width and height that can be built from doubles, a Bitmap or a JSON
 * object. toJson writes the same "width" and "height" keys that fromJson reads, so a size survives
 * fromJsonString(size.toJson().toString()).
 */
package com.elrivik.boilerplate.util;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class Size
{
  public final int width;
  public final int height;

  /**
   * The casts truncate toward zero, so 10.9 by 4.2 becomes 10 by 4.
   */
  public Size(double pWidth, double pHeight)
  {
    width = (int) pWidth;
    height = (int) pHeight;
  }

  public Size(int pWidth, int pHeight)
  {
    width = pWidth;
    height = pHeight;
  }

  public static Size fromBitmap(Bitmap pBitmap)
  {
    // A null bitmap gives a null Size, so callers must check the result.
    if (pBitmap == null)
      return null;
    return new Size(pBitmap.getWidth(), pBitmap.getHeight());
  }

  public static Size halved(Size pOldSize)
  {
    // Integer division rounds each side down: 5 by 7 becomes 2 by 3.
    return new Size(pOldSize.getWidth() / 2, pOldSize.getHeight() / 2);
  }

  public static Size fromJsonString(String pSerializedJson) throws JSONException
  {
    return fromJson(new JSONObject(pSerializedJson));
  }

  public static Size fromJson(JSONObject pJsonObject) throws JSONException
  {
    // getInt throws JSONException when either key is absent or its value cannot be read as a
    // number.
    return new Size(pJsonObject.getInt("width"), pJsonObject.getInt("height"));
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public JSONObject toJson() throws JSONException
  {
    JSONObject aJsonObject = new JSONObject();
    aJsonObject.put("width", width);
    aJsonObject.put("height", height);
    return aJsonObject;
  }

  @Override
  public boolean equals(Object pObject)
  {
    if(pObject == null)
      return false;
    
    Size pSize = (Size) pObject;
    return pSize.getWidth() == width && pSize.getHeight() == height;
  }

  @Override
  public String toString()
  {
    return "W: " + width + ", H: " + height;
  }
}
