// Stand-in for the mobile container's sliding-window options (kept, shown in the record).
package oracle.adfmf.framework.api;

public class AdfmfSlidingWindowOptions {
  private String animationStyle;
  private String direction;
  private String size;
  private String style;

  public void setAnimationStyle(String animationStyle) {
    this.animationStyle = animationStyle;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  @Override
  public String toString() {
    return "{animationStyle=" + animationStyle + ", direction=" + direction + ", size=" + size + ", style=" + style +
      "}";
  }
}
