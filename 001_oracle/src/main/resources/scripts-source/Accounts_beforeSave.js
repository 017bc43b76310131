// Before an account is saved: a negative revenue is refused.
var revenue = CX.get("Revenue");
if (revenue != null && Number(revenue) < 0) {
  CX.fail("Revenue cannot be negative");
}
