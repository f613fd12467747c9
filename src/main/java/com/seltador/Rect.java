package com.seltador;

/*
 * Rectangle utility class
 */
public class Rect
{
  public int x;
  public int y;
  public int w;
  public int h;
  
  /**
   * Compares location and size with another rectangle
   * @return true if both are the same, false other wise
   */
  @Override
public boolean equals(Object obj) {
	if (!(obj instanceof Rect))
		return false;
	  Rect b = (Rect)obj;
	if ( b.x==x && b.y==y && b.w == w && b.h == h)
		return true;
	else
		return false;
}

  @Override
public int hashCode() {
	return java.util.Objects.hash(x, y, w, h);
}
}
