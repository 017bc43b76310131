package oracle.apps.crm.mobile.ui.bean.hierpicker;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 *  Reader Enum to implemented the resource of interest
 *  Constructor of the Enum is used to map the attr name and reader interface
 */
enum ReaderEnum {
    
    /**
     * Each constant holds a single reader instance, which is shared by every lookup of that key.
     */
    CLASSIFICATION  ("ClassificationCode", new ClassificationCodeReader()),
    PRODUCTLIST     ("ProductList",        new ProductListReader()), 
;

    ReaderEnum (String key, HierReader reader) {
        this.key = key;
        this.reader = reader;
    }
    
    String getKey() {
        return key;
    }
    
    HierReader getReader() {
        return reader;
    }
    
    
    static ReaderEnum findReader(String key) {
        // Returns the first constant whose key matches exactly. An unknown or null key leaves the
        // list empty, and get(0) then throws IndexOutOfBoundsException.
        return Stream.of(ReaderEnum.values()).filter(k -> k.getKey().equals(key)).collect(Collectors.toList()).get(0);
    }
    
    
    String key;  
    
    HierReader reader;
        
}
