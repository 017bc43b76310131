/*
 * Immutable decimal number wrapping BigDecimal. Each arithmetic step rounds to 34 significant
 * digits (DECIMAL128), so chained operations avoid binary double error.
 */
package com.oracle.determinations.util;

import java.math.BigDecimal;
import java.math.MathContext;

public final class LongDouble
{
    private final BigDecimal val;
    
    public LongDouble(double val)
    {
        // valueOf uses the double's shortest decimal text, so 0.1 is stored as exactly 0.1.
        this.val = BigDecimal.valueOf(val);
    }
    
    private LongDouble(BigDecimal val)
    {
        this.val = val;
    }
    
    public double doubleValue()
    {
        return val.doubleValue();
    }
    
    public LongDouble multiply(LongDouble v2)
    {
        return new LongDouble(val.multiply(v2.val, MathContext.DECIMAL128));
    }

    public LongDouble divide(LongDouble v2)
    {
        // Rounding to DECIMAL128 lets non-terminating quotients such as 1/3 succeed. Dividing by
        // zero still throws ArithmeticException.
        return new LongDouble(val.divide(v2.val, MathContext.DECIMAL128));
    }

    public LongDouble add(LongDouble v2)
    {
        return new LongDouble(val.add(v2.val, MathContext.DECIMAL128));
    }

    public LongDouble subtract(LongDouble v2)
    {
        return new LongDouble(val.subtract(v2.val, MathContext.DECIMAL128));
    }


}
