// Before a retail audit line is saved: a negative shelf stock is refused.
var shelfStock = CX.get("__ORACO__ShelfStock_c");
if (shelfStock != null && Number(shelfStock) < 0) {
  CX.fail("Shelf stock cannot be negative");
}
