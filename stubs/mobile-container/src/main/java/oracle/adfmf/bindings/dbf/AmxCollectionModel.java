// Stand-in for the mobile container's collection model behind a list component.
package oracle.adfmf.bindings.dbf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.bindings.iterator.BasicIterator;

public class AmxCollectionModel {
  private final List<?> rows;
  private final String keyAttribute;
  private final BasicIterator iterator;

  /** The rows of an iterator binding; its current row is the selected row. */
  public AmxCollectionModel(List<?> rows, String keyAttribute, BasicIterator iterator) {
    this.rows = rows;
    this.keyAttribute = keyAttribute;
    this.iterator = iterator;
  }

  /** The keys of the selected rows: the iterator's current row, or none. */
  public Object[] getSelectedRow() {
    String key = iterator.getCurrentRowKey();
    return key == null ? new Object[0] : new Object[] { key };
  }

  /** Selects the row of the first key: it becomes the iterator's current row. */
  public void setSelectedRow(Object[] keys) {
    if (keys != null && keys.length > 0 && keys[0] != null) {
      iterator.setCurrentRowWithKey(keys[0].toString());
    }
  }

  /**
   * One row of a collection with its attribute bindings: the row's attributes, and under "bindings" each
   * attribute's binding ({"inputValue": value}); an attribute put is written to the row.
   */
  public static class ProviderExtendedAttrMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> row;

    public ProviderExtendedAttrMap() {
      this.row = null;
    }

    ProviderExtendedAttrMap(Map<String, Object> row) {
      super(row);
      this.row = row;
      HashMap<String, Object> bindings = new HashMap<String, Object>();
      for (Map.Entry<String, Object> attribute : row.entrySet()) {
        HashMap<String, Object> binding = new HashMap<String, Object>();
        binding.put("inputValue", attribute.getValue());
        bindings.put(attribute.getKey(), binding);
      }
      super.put("bindings", bindings);
    }

    @Override
    public Object put(String key, Object value) {
      if (row != null) {
        row.put(key, value);
      }
      return super.put(key, value);
    }
  }

  /** The tree binding of the collection. */
  public class AmxTreeBinding {
    public BasicIterator getIterator() {
      return new BasicIterator(rows, keyAttribute);
    }
  }

  public AmxTreeBinding getAmxTreeBinding() {
    return new AmxTreeBinding();
  }

  public Object[] getKeys() {
    return new BasicIterator(rows, keyAttribute).getKeys();
  }

  /** Row key to row (with its bindings); a key is looked up by its text, as the app's EL names it (providerMap.get(1001)). */
  @SuppressWarnings("unchecked")
  public Map<Object, Object> getProviders() {
    Map<Object, Object> providers = new LinkedHashMap<Object, Object>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Object get(Object key) {
        return super.get(key == null ? null : key.toString());
      }
    };
    Object[] keys = getKeys();
    for (int i = 0; i < keys.length; i++) {
      providers.put(keys[i], rows.get(i) instanceof Map ? new ProviderExtendedAttrMap((Map<String, Object>) rows.get(i)) : rows.get(i));
    }
    return providers;
  }

  public Map<Object, Object> getProviderMap() {
    return getProviders();
  }
}
