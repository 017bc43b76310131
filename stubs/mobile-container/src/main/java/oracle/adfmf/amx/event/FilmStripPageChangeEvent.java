// Stand-in for the mobile container's film-strip page-change event.
package oracle.adfmf.amx.event;

public class FilmStripPageChangeEvent {
  private final int displayedPageIndex;
  private final int pageCount;

  public FilmStripPageChangeEvent(int displayedPageIndex, int pageCount) {
    this.displayedPageIndex = displayedPageIndex;
    this.pageCount = pageCount;
  }

  public int getDisplayedPageIndex() {
    return displayedPageIndex;
  }

  public int getPageCount() {
    return pageCount;
  }
}
