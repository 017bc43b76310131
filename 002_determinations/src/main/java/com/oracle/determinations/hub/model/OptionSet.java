package com.oracle.determinations.hub.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * A collection of Option values keyed by the options that they represent.  This only
 * stores values by option; the relationship between the submitted value and its
 * underlying type is not enforced here.
 * </p>
 */
public class OptionSet {
	
	private final Map<Option, Object> valuesByOption;
	
	public OptionSet() {
		this.valuesByOption = new HashMap<>();
	}
	
	/**
	 * Replaces any earlier value for the same option; a null value still counts as present for
	 * hasOptionValue.
	 */
	public void addOption(final Option option, final Object value) {
		this.valuesByOption.put(option, value);
	}
	
	public boolean hasOptionValue(final Option option) {
		return this.valuesByOption.containsKey(option);
	}
	
	// may return null
	public Object getOptionValue(final Option option) {
		return this.valuesByOption.get(option);
	}
	
	/**
	 * Live key view: removing from it removes the option from this set.
	 */
	public Set<Option> getOptions() {
		return this.valuesByOption.keySet();
	}
	
	public boolean isEmpty() {
		return this.valuesByOption.isEmpty();
	}
	
	public void removeOption(final Option option) {
		if(this.valuesByOption.containsKey(option)) {
			this.valuesByOption.remove(option);
		}
	}
	
	public void clear() {
		this.valuesByOption.clear();
	}
	
}
