package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.model.PasswordPolicy;

import java.security.SecureRandom;

/**
 * Generates/validates passwords.
 *
 */
public final class PasswordGenerator
{
    private final SecureRandom m_Generator;
    private final PasswordPolicy m_Policy;

    /**
     * Lowercase 'l' and uppercase 'O' are absent from these sets.
     */
    private static final String lowerChars = "abcdefghijkmnopqrstuvwxyz"; //$NON-NLS-1$
    private static final String upperChars = "ABCDEFGHIJKLMNPQRSTUVWXYZ"; //$NON-NLS-1$
    private static final String digits = "0123456789"; //$NON-NLS-1$
    private static final String specials = "!@#%&*.,+-"; //$NON-NLS-1$

    private static final int DEFAULT_CHARS = 8;
    private static final int DEFAULT_MIN_CHARS = 5;
    private static final int DEFAULT_MAX_CHARS = 12;

    /**
     * Constructs a PasswordGenerator with the default password policy. The length of the
     * generated password is at least 5 and at most 12.
     */
    public PasswordGenerator()
    {
        m_Generator = new SecureRandom();
        // Create a default password policy
        m_Policy = new PasswordPolicy(3, 0, 0, 0, 8, 0, 0, 1, 1, 1, 1, 0);
    }

    /**
     * Constructs a PasswordGenerator based on the given <code>PasswordPolicy</code>.
     *
     * @param policy
     *            The password policy to take into account in order to generate and validate
     *            passwords.
     */
    public PasswordGenerator(PasswordPolicy policy)
    {
        if (policy == null)
        {
            throw new NullPointerException("Password policy must be supplied");
        }
        m_Policy = policy;
        m_Generator = new SecureRandom();
    }

    /**
     * Returns 0 to max-1, since nextDouble is below 1.0.
     */
    private int random(int max)
    {
        return (int) (m_Generator.nextDouble() * max);
    }

    /**
     * Generates a password based on the constraints of the password policy that was specified when
     * the password generator was initialized.
     *
     * @return A generated password.
     */
    public String generate()
    {
        StringBuffer candidates = new StringBuffer();
        // Target length is clamped to 5..12, or 8 when the policy minimum is not positive.
        int passwordLen = getTargetPasswordLength();
        int i;
        char c;
        // If there is a required number of lowercase characters, add a randomized list of these
        // characters as candidate characters
        if (m_Policy.getMinLowercaseChars() > 0)
        {
            int lowercaseChars = m_Policy.getMinLowercaseChars();
            int maxLowerChars = lowerChars.length();

            for (i = 0; i < lowercaseChars; i++)
            {
                c = lowerChars.charAt(random(maxLowerChars));
                candidates.append(c);
            }
        }

        // If there is a required number of uppercase characters, add a randomized list of these
        // characters as candidate characters
        if (m_Policy.getMinUppercaseChars() > 0)
        {
            int uppercaseChars = m_Policy.getMinUppercaseChars();
            int maxUpperChars = upperChars.length();

            for (i = 0; i < uppercaseChars; i++)
            {
                c = upperChars.charAt(random(maxUpperChars));
                candidates.append(c);
            }
        }
        // If there is a required number of special characters, add a randomized list of these
        // characters as candidate characters
        if (m_Policy.getMinSpecialChars() > 0)
        {
            int specialChars = m_Policy.getMinSpecialChars();
            int maxSpecials = specials.length();

            for (i = 0; i < specialChars; i++)
            {
                c = specials.charAt(random(maxSpecials));
                candidates.append(c);
            }
        }
        // If there is a required number of numeric characters, add a randomized list of these
        // characters as candidate characters
        if (m_Policy.getMinNumbersAndSpecialChars() > 0)
        {
            int numberChars = m_Policy.getMinNumbersAndSpecialChars();
            int maxDigits = digits.length();

            for (i = 0; i < numberChars; i++)
            {
                c = digits.charAt(random(maxDigits));
                candidates.append(c);
            }
        }
        // Add as many tokens as necessary, picking from letters and digits
        if (candidates.length() < passwordLen)
        {
            String fillTokens = lowerChars + upperChars + digits;
            int maxFillTokens = fillTokens.length();

            while (candidates.length() < passwordLen)
            {
                c = fillTokens.charAt(random(maxFillTokens));
                candidates.append(c);
            }
        }
        // If there are more mandatory characters set than password length, max the latter to the
        // mandatory characters set.
        if (candidates.length() > passwordLen)
        {
            // When mandatory characters exceed the target, length grows to at most 12; for example
            // 14 mandatory characters give 12, so two are dropped after shuffling and minimums may
            // not hold.
            passwordLen = Math.min(DEFAULT_MAX_CHARS, candidates.length());
        }

        // Transpose the generated set of characters
        int[] transposeMatrix = new int[candidates.length()];
        int temp;

        for (i = 0; i < transposeMatrix.length; i++)
        {
            transposeMatrix[i] = i;
        }
        // Swaps each slot with a random slot anywhere in the array; the order is random but not
        // uniformly distributed.
        for (i = 0; i < transposeMatrix.length; i++)
        {
            int target = random(transposeMatrix.length);
            temp = transposeMatrix[target];
            transposeMatrix[target] = transposeMatrix[i];
            transposeMatrix[i] = temp;
        }

        StringBuffer output = new StringBuffer(passwordLen);
        for (i = 0; i < passwordLen; i++)
        {
            output.append(candidates.charAt(transposeMatrix[i]));
        }

        return output.toString();
    }

    private int getTargetPasswordLength()
    {
        int passwordLen;
        int minPasswordLength = m_Policy.getMinPasswordLength();
        if (minPasswordLength > 0)
        {
            if (minPasswordLength > DEFAULT_MAX_CHARS)
            {
                passwordLen = DEFAULT_MAX_CHARS;
            }
            else if (minPasswordLength < DEFAULT_MIN_CHARS)
            {
                passwordLen = DEFAULT_MIN_CHARS;
            }
            else
            {
                passwordLen = minPasswordLength;
            }
        }
        else
        {
            passwordLen = DEFAULT_CHARS;
        }
        return passwordLen;
    }

    /**
     * Determines if the specified password is conform to the password generator's rules.
     *
     * @param password
     *            The password to validate.
     * @return true if the password is valid; false otherwise.
     */
    public boolean validate(String password)
    {
        if (password == null)
        {
            return false;
        }
        int len = password.length();
        // Must pass min/max chars
        if (len < DEFAULT_MIN_CHARS || len > DEFAULT_MAX_CHARS)
        {
            return false;
        }
        // Must pass allowed characters
        String candidates = lowerChars + upperChars + digits + specials;
        char c;
        for (int i = 0; i < len; i++)
        {
            c = password.charAt(i);
            if (candidates.indexOf(c) < 0)
            {
                return false;
            }
        }

        return true;
    }

    public static void main(String args[])
    {
        PasswordGenerator gen = new PasswordGenerator();
        System.out.println(gen.generate());
    }
}
