/*
 * Checks an answer against an inclusive integer range and rejects anything outside it, or anything
 * that is not an integer, with one generic message.
 */
package com.oracle.determinations.hub.exec;

public class NumberArgumentPrompt extends BaseArgumentPromp {
    
    private final int minValue;
    private final int maxValue;

    public NumberArgumentPrompt(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public NumberArgumentPrompt(String name, String prompt, int minValue, int maxValue) {
        super(name, prompt);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    
    @Override
    public void validate(String value) throws Exception {
        // A null value passes without any check.
        if(value != null) {
            try {
                int val = Integer.parseInt(value);
                if(val < minValue || val > maxValue) {
                    throw new Exception("Not a valid option");
                }
            } catch(Exception e) {
                throw new Exception("Not a valid option");
            }
        }
    }
    
}
