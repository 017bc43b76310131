// Stand-in for the mobile container's range-change listener interface.
package oracle.adfmf.amx.event;

public interface RangeChangeListener {
  void rangeChange(RangeChangeEvent event);
}
