/*
 * Stand-in for the server's rulebase upgrader, which brings a compiled rulebase made by an older
 * release up to the running engine's format. Plain: the stand-in engine has a single rulebase
 * format, so a readable rulebase archive is returned as it is.
 */
package com.oracle.determinations.upgrade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

public final class RulebaseUpgrader
{
    private RulebaseUpgrader()
    {
    }

    /**
     * @throws IOException when the bytes are not a rulebase archive (a zip with at least one entry)
     */
    public static byte[] upgradeRulebaseBytes(byte[] rulebaseData) throws IOException
    {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(rulebaseData)))
        {
            if (zip.getNextEntry() == null)
            {
                throw new IOException("Rulebase data is not a rulebase archive");
            }
        }
        return Arrays.copyOf(rulebaseData, rulebaseData.length);
    }
}
