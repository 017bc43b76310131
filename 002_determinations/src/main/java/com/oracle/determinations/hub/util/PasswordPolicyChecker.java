/*
 * Validates a candidate password against a PasswordPolicy and collects every rule it breaks as a
 * WebMessage, rather than stopping at the first failure. Each checkPassword call builds a fresh
 * list and runs the private checks in a fixed order, so messages come back in that order; the
 * three-argument form first compares the password with the user and full names. A policy limit of
 * zero switches the matching count rule off. The reuse check asks the Encoder to compare stored
 * previous passwords with the candidate and turns encoding failures into HubRuntimeException.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationPassword;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.web.action.WebMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class PasswordPolicyChecker {
    private final Encoder                 encoder;
    private final PasswordPolicy          policy;
    /**
     * Password history kept by reference; null or empty turns the reuse check off, and only the
     * leading entries up to the policy's no-repeat count are examined.
     */
    private final List<AuthenticationPassword> previousPasswords;

    /**
     * Encoder and policy are required because every check reads the policy and the reuse check
     * calls the encoder.
     */
    public PasswordPolicyChecker(Encoder encoder, PasswordPolicy policy, List<AuthenticationPassword> previousPasswords){
        if(encoder == null)
            throw new IllegalArgumentException("encoder cannot be null");
        if(policy == null)
            throw new IllegalArgumentException("policy cannot be null");
        this.encoder = encoder;
        this.policy = policy;
        this.previousPasswords = previousPasswords;
    }

    /**
     * Null is rejected with an exception, but an empty string is accepted here and reported by
     * checkLength as a message. The returned list is empty when the password meets the whole
     * policy.
     */
    public List<WebMessage> checkPassword(String password) throws HubRuntimeException {
        if(password == null)
            throw new IllegalArgumentException("cannot check empty password");
        ArrayList<WebMessage> errors = new ArrayList<WebMessage>();
        checkLength(password, errors);
        checkCharacterRepetitions(password, errors);
        checkCharacterOccurences(password, errors);
        checkLowercase(password, errors);
        checkUppercase(password, errors);
        checkSpecialCharacters(password, errors);
        checkNumberAndSpecialCharacters(password, errors);
        checkPasswordAgainstPrevious(password, errors);
        return errors;
    }

    /**
     * Either name may be null; the comparisons are exact and case-sensitive.
     */
    public List<WebMessage> checkPassword(String userName, String fullName, String password) throws HubRuntimeException  {
        if(password == null)
            throw new IllegalArgumentException("cannot check empty password");
        ArrayList<WebMessage> errors = new ArrayList<WebMessage>();
        checkUserName(userName, fullName, password, errors);
        checkLength(password, errors);
        checkCharacterRepetitions(password, errors);
        checkCharacterOccurences(password, errors);
        checkLowercase(password, errors);
        checkUppercase(password, errors);
        checkSpecialCharacters(password, errors);
        checkNumberAndSpecialCharacters(password, errors);
        checkPasswordAgainstPrevious(password, errors);
        return errors;
    }

    /**
     * Objects.equals makes a null user name match only a null password, which the callers already
     * reject, so a null name never produces a message.
     */
    private void checkUserName(String userName, String fullName, String password, ArrayList<WebMessage> errors) {
        if(Objects.equals(userName, password)){
            WebMessage message = new WebMessage(new LocalizableMessage("Password is the same as the user name"), 2);
            errors.add(message);
        }
        if(fullName != null && Objects.equals(fullName, password)){
            WebMessage message = new WebMessage(new LocalizableMessage("Password is the same as the full name"), 2);
            errors.add(message);
        }
    }

    /**
     * Compares entries from index 0 up to the smaller of the list size and the no-repeat count;
     * with a count of 3 and five stored entries only entries 0 to 2 are checked. The first match
     * adds one message and returns.
     */
    private void checkPasswordAgainstPrevious(String password, ArrayList<WebMessage> errors) throws HubRuntimeException {
        if(previousPasswords == null || previousPasswords.size() <= 0)
            return;
        if(policy.getPreviousPasswordsNoRepeat() > 0){
            //only compare if different than zero
            for(int i=0; i<previousPasswords.size() && i<policy.getPreviousPasswordsNoRepeat(); i++){
                AuthenticationPassword authenticationPassword = previousPasswords.get(i);
                String previousPassword = authenticationPassword.getPassword();
                try {
                    // The stored value goes first and the plain candidate second; either checked
                    // exception aborts the whole check instead of adding a message.
                    if(encoder.compare(previousPassword, password)){
                        WebMessage message = new WebMessage(new LocalizableMessage("Password is the same as a password you have previously used"), 2);
                        errors.add(message);
                        return;
                    }
                } catch (HubEncodingException e) {
                    throw new HubRuntimeException("Error comparing password", e);
                } catch (HubIncorrectKeyEncodingException e) {
                    throw new HubRuntimeException("Error comparing password", e);
                }
            }
        }
    }

    /**
     * The count is tested after every character, outside the if. With a minimum of 2, "aBcD"
     * reaches 2 at 'D' and returns; "aBcd" ends at 1 and gets the message.
     */
    private void checkUppercase(String password, ArrayList<WebMessage> errors) {
        if(policy.getMinUppercaseChars() == 0)
            return;
        int count = 0;
        for(char c: password.toCharArray()){
            if(Character.isUpperCase(c)){
                count++;
            }
            if(count == policy.getMinUppercaseChars()){
                return;
            }
        }
        errors.add(new WebMessage(new LocalizableMessage("Password must have at least {0} uppercase characters", new Object[]{""+policy.getMinUppercaseChars()}), 2));
    }

    /**
     * Any non-letter counts, so digits, punctuation and spaces all qualify. With a minimum of 2,
     * "abc1!" passes at '!' while "abc1" fails.
     */
    private void checkNumberAndSpecialCharacters(String password, ArrayList<WebMessage> errors) {
        if(policy.getMinNumbersAndSpecialChars() == 0)
            return;
        int count = 0;
        for(char c: password.toCharArray()){
            if(!Character.isLetter(c)){
                count++;
                if(count == policy.getMinNumbersAndSpecialChars()){
                    return;
                }                
            }
        }
        WebMessage message = new WebMessage(new LocalizableMessage("Password must have at least {0} numbers and special characters", new Object[]{""+policy.getMinNumbersAndSpecialChars()}), 2);
        errors.add(message);
    }

    /**
     * Narrower than the check above: digits do not count, only characters that are neither letters
     * nor digits.
     */
    private void checkSpecialCharacters(String password, ArrayList<WebMessage> errors) {
        if(policy.getMinSpecialChars() == 0)
            return;
        int count = 0;
        for(char c: password.toCharArray()){
            if(!Character.isLetter(c) && !Character.isDigit(c)){
                count++;
                if(count == policy.getMinSpecialChars()){
                    return;
                }                
            }
        }
        errors.add(new WebMessage(new LocalizableMessage("Password must have at least {0} special characters", new Object[]{""+policy.getMinSpecialChars()}), 2));
    }

    private void checkLowercase(String password, ArrayList<WebMessage> errors) {
        if(policy.getMinLowercaseChars() == 0)
            return;
        int count = 0;
        for(char c: password.toCharArray()){
            if(Character.isLowerCase(c)){
                count++;
            }
            if(count == policy.getMinLowercaseChars()){
                return;
            }
        }
        errors.add(new WebMessage(new LocalizableMessage("Password must have at least {0} lowercase characters", new Object[]{""+policy.getMinLowercaseChars()}), 2));
    }

    /**
     * Counts total occurrences anywhere in the password, not only adjacent ones, by scanning
     * forward from each position. With a maximum of 2, "abacada" finds a third 'a' at index 4
     * while i is 0, adds one message and returns.
     */
    private void checkCharacterOccurences(String password, ArrayList<WebMessage> errors) {
        if(policy.getMaxCharacterOccurrences() == 0)
            return;
        char[] passwordChars = password.toCharArray();
        for(int i = 0; i < passwordChars.length; i++){
            char c = passwordChars[i];
            int occur = 1;

            for(int j = i+1; j < passwordChars.length; j++){
                if(c == passwordChars[j]){
                    occur++;
                    if(occur > policy.getMaxCharacterOccurrences()){
                        errors.add(new WebMessage(new LocalizableMessage("Password must not have more than {0} occurrences of the same character", new Object[]{""+policy.getMaxCharacterOccurrences()}), 2));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Looks only at runs of identical adjacent characters: each outer pass takes the character at
     * i and the while loop consumes the rest of its run. With a maximum of 2, "abbbc" fails on the
     * third 'b', while "abbcbb" passes because no run exceeds two.
     */
    private void checkCharacterRepetitions(String password, ArrayList<WebMessage> errors) {
        if(policy.getMaxCharacterRepetitions() == 0)
            return;
        char[] passwordChars = password.toCharArray();
        for(int i=0; i<passwordChars.length;){
            int reps = 1;
            char c = passwordChars[i++];
            while(i<passwordChars.length && passwordChars[i] == c){
                i++;
                reps++;
                if(reps > policy.getMaxCharacterRepetitions()){
                    errors.add(new WebMessage(new LocalizableMessage("Password must not have more than {0} repetitions of the same character", new Object[]{""+policy.getMaxCharacterRepetitions()}), 2));
                    return;
                }
            }
        }
    }

    /**
     * An empty password gets only this message and skips the minimum-length comparison; the other
     * checks still run on it.
     */
    private void checkLength(String password, ArrayList<WebMessage> errors) {
        if(password.length() == 0){
            errors.add(new WebMessage(new LocalizableMessage("Password cannot be empty"), 2));
            return;
        }
        if(password.length() < policy.getMinPasswordLength()){
            errors.add(new WebMessage(new LocalizableMessage("Password must be at least {0} characters long", new Object[]{""+policy.getMinPasswordLength()}), 2));
        }
    }
}
