/*
 * Immutable set of twelve integer password and login limits, all supplied through one constructor
 * and read back through matching getters. Values are stored exactly as passed, with no checks or
 * defaults, so zero or negative numbers are kept as given. Nothing in this class applies the
 * limits to a password or a login attempt, so callers must interpret each value themselves.
 */
package com.oracle.determinations.hub.model;

public final class PasswordPolicy {

    private final int invalidLogins;
    private final int passwordExpireIntervalDays;
    private final int passwordExpireGraceDays;
    private final int passwordExpireWarnDays;
    private final int minPasswordLength;
    private final int maxCharacterRepetitions;
    private final int maxCharacterOccurrences;
    private final int minLowercaseChars;
    private final int minUppercaseChars;
    private final int minSpecialChars;
    /**
     * Kept separate from minSpecialChars; this class does not relate the two values or check them
     * against each other.
     */
    private final int minNumbersAndSpecialChars;
    private final int previousPasswordsNoRepeat;

    /**
     * All twelve parameters are ints in a fixed order, so swapping two arguments still compiles
     * but silently assigns the wrong limits. Callers must pass the values in exactly the declared
     * order.
     */
    public PasswordPolicy(final int invalidLogins,
                          final int passwordExpireIntervalDays,
                          final int passwordExpireGraceDays,
                          final int passwordExpireWarnDays,
                          final int minPasswordLength,
                          final int maxCharacterRepetitions,
                          final int maxCharacterOccurrences,
                          final int minLowercaseChars,
                          final int minUppercaseChars,
                          final int minSpecialChars,
                          final int minNumbersAndSpecialChars,
                          final int previousPasswordsNoRepeat) {

        // Each assignment copies its parameter into the field of the same name; none is bounded,
        // clamped or defaulted, so a value like -1 is stored as is.
        this.invalidLogins = invalidLogins;
        this.passwordExpireIntervalDays = passwordExpireIntervalDays;
        this.passwordExpireGraceDays = passwordExpireGraceDays;
        this.passwordExpireWarnDays = passwordExpireWarnDays;
        this.minPasswordLength = minPasswordLength;
        this.maxCharacterRepetitions = maxCharacterRepetitions;
        this.maxCharacterOccurrences = maxCharacterOccurrences;
        this.minLowercaseChars = minLowercaseChars;
        this.minUppercaseChars = minUppercaseChars;
        this.minSpecialChars = minSpecialChars;
        this.minNumbersAndSpecialChars = minNumbersAndSpecialChars;
        this.previousPasswordsNoRepeat = previousPasswordsNoRepeat;

    }

    // getters

    public int getInvalidLogins() { return this.invalidLogins; }
    /**
     * Like every getter here, this returns the stored value unchanged; no derived or computed
     * limits are offered.
     */
    public int getPasswordExpireIntervalDays() { return this.passwordExpireIntervalDays; }
    public int getPasswordExpireGraceDays() { return this.passwordExpireGraceDays; }
    public int getPasswordExpireWarnDays() { return this.passwordExpireWarnDays; }
    public int getMinPasswordLength() { return this.minPasswordLength; }
    public int getMaxCharacterRepetitions() { return this.maxCharacterRepetitions; }
    public int getMaxCharacterOccurrences() { return this.maxCharacterOccurrences; }
    public int getMinLowercaseChars() { return this.minLowercaseChars; }
    public int getMinUppercaseChars() { return this.minUppercaseChars; }
    public int getMinSpecialChars() { return this.minSpecialChars; }
    public int getMinNumbersAndSpecialChars() { return this.minNumbersAndSpecialChars; }
    /**
     * The last getter covers the final constructor parameter; every field has exactly one getter
     * and no setter.
     */
    public int getPreviousPasswordsNoRepeat() { return this.previousPasswordsNoRepeat; }

}
