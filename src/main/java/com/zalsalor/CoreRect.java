/*
 * A mutable integer rectangle stored as a top-left corner plus width and height. Each operation
 * returns a new CoreRect and leaves the receiver unchanged. Edges are half-open: the right and
 * bottom edges are x+width and y+height and lie outside the rectangle.
 */
package com.zalsalor;

public class CoreRect {
  public int x;
  public int y;
  public int width;
  public int height;

  public CoreRect() {
  }

  /**
   * Copies the four fields, so later changes to either rectangle don't affect the other.
   */
  public CoreRect(CoreRect other) {
    this.x = other.x;
    this.y = other.y;
    this.width = other.width;
    this.height = other.height;
  }

  public CoreRect(CorePoint point, CoreSize size) {
    this.x = point.x;
    this.y = point.y;
    this.width = size.width;
    this.height = size.height;
  }

  public CoreRect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public CorePoint getPosition() {
    return new CorePoint(this.x, this.y);
  }

  public CoreSize getSize() {
    return new CoreSize(this.width, this.height);
  }

  /**
   * Zero or negative width or height counts as empty.
   */
  public boolean isEmpty() {
    return this.width <= 0 || this.height <= 0;
  }

  /**
   * Spans both rectangles even if one is empty; for example (0,0,2,2) and (5,5,1,1) give
   * (0,0,6,6).
   */
  public CoreRect union(CoreRect r) {
    int minX = Math.min(this.x, r.x);
    int maxRight = Math.max(this.x + this.width, r.x + r.width);
    int minY = Math.min(this.y, r.y);
    int maxBottom = Math.max(this.y + this.height, r.y + r.height);

    return new CoreRect(minX, minY, maxRight - minX, maxBottom - minY);
  }

  public boolean contains(int x, int y) {
    // Excludes points on the right and bottom edges.
    return this.getLeft() <= x && x < this.getRight() && this.getTop() <= y && y < this.getBottom();
  }

  /**
   * Overlapping inputs give the shared area; for example (0,0,10,10) and (5,5,10,10) give
   * (5,5,5,5). Rectangles that only touch give a zero-width or zero-height rectangle at the shared
   * edge, such as (10,0,0,5).
   */
  public CoreRect intersection(CoreRect r) {
    int maxX = Math.max(this.x, r.x);
    int minRight = Math.min(this.x + this.width, r.x + r.width);
    int maxY = Math.max(this.y, r.y);
    int minBottom = Math.min(this.y + this.height, r.y + r.height);

    // When the rectangles are apart, the result is the all-zero rectangle rather than one at a
    // position.
    if (maxX > minRight || maxY > minBottom)
      return new CoreRect(0, 0, 0, 0);

    return new CoreRect(maxX, maxY, minRight - maxX, minBottom - maxY);
  }

  /**
   * Moves every side outward by numPixels, so width and height grow by twice that; a negative
   * value shrinks the rectangle.
   */
  public CoreRect inflate(int numPixels) {
    return new CoreRect(this.x - numPixels, this.y - numPixels, this.width + numPixels * 2, this.height + numPixels * 2);
  }

  public CoreRect inflateWithinBounds(int numPixels, CoreRect bounds) {
    return this.inflate(numPixels).intersection(bounds);
  }

  public CoreRect inflateToMultiplesOf(int unit) {
    // Integer division drops the remainder, so 13 with unit 8 becomes 8.
    int x = this.x / unit * unit;
    int y = this.y / unit * unit;
    int x2 = Extensions.divUp(this.x + this.width, unit) * unit;
    int y2 = Extensions.divUp(this.y + this.height, unit) * unit;

    return new CoreRect(x, y, x2 - x, y2 - y);
  }

  public CoreRect offset(int deltaX, int deltaY) {
    return new CoreRect(this.x + deltaX, this.y + deltaY, this.width, this.height);
  }

  public CoreRect relativeTo(CorePoint origin) {
    return this.offset(-origin.x, -origin.y);
  }

  public CoreRect relativeTo(CoreRect originRect) {
    return this.relativeTo(originRect.getPosition());
  }

  @Override
  public boolean equals(Object obj) {
    if (! (obj instanceof CoreRect))
      return false;

    CoreRect other = (CoreRect) obj;

    // Compares all four fields, which are the same fields hashCode combines.
    return other.width == this.width && other.height == this.height && other.x == this.x && other.y == this.y;
  }

  @Override
  public int hashCode() {
    return Extensions.getCombinedHashCode(this.x, this.y, this.width, this.height);
  }

  @Override
  public String toString() {
    return "[x: " + this.x + ", y: " + this.y + ", width: " + this.width + ", height: " + this.height + "]";
  }

  public int getLeft() {
    return this.x;
  }

  public int getRight() {
    return this.x + this.width;
  }

  public int getTop() {
    return this.y;
  }

  public int getBottom() {
    return this.y + this.height;
  }

  public static CoreRect FromLTRB(int left, int top, int right, int bottom) {
    return new CoreRect(left, top, right - left, bottom - top);
  }
}
