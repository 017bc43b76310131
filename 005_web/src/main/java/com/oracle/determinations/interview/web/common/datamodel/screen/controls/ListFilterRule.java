package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ListOptionFilter;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListFilterRule maps the parent enum values of a given parent 
 * attribute control to lists of child list options for a given child
 * attribute control. 
 */
public final class ListFilterRule {

	private final LocalEngineAttributeInputControl parentControl;
	private final LocalEngineAttributeInputControl childControl;
	/**
	 * Parent values are kept in the order of the parent enumeration, formatted the same way as the
	 * keys of childVals.
	 */
	private final ArrayList<String> parentVals = new ArrayList<String>();
	/**
	 * Keys are formatted parent values, plus a null key for the case where the parent has no
	 * value.
	 */
	private final HashMap<String, List<ListItem>> childVals = new HashMap<String, List<ListItem>>();
	
	
	private ListFilterRule(LocalEngineAttributeInputControl parentControl, 
		LocalEngineAttributeInputControl childControl) 
	{
		this.parentControl = parentControl;
		this.childControl = childControl;
	}
	/**
	 * Return the parent attribute control for this filtering rule
	 * 
	 * @return Parent attribute control for this filtering rule
	 */
	public InputControl getParentControl() {
		return parentControl;
	}

	/**
	 * Return the parent attribute control's data-type
	 * 
	 * @return The parent attribute control's data-type
	 */
	public byte getParentControlDataType() {
		return parentControl.getAttr().getValueType();
	}
	
	/**
	 * Return the child attribute control for this filtering rule
	 * 
	 * @return Child attribute control for this filtering rule
	 */
	public InputControl getChildControl() {
		return childControl;
	}
	
	/**
	 * Return the child attribute control's data-type
	 * 
	 * @return The child attribute control's data-type
	 */
	public byte getChildControlDataType() {
		return childControl.getAttr().getValueType();
	}
	
	/**
	 * Return the full set of parent values
	 * 
	 * @return Full set of parent values
	 */
	public List<String> getParentValues() {
		return parentVals;
	}
	
	/**
	 * Execute the filtering operation and apply the results to current
	 * child control. 
	 * 
	 * @param params HTTP params 
	 */
	public void applyFilter(Map params) {
		// A submitted parent value takes precedence; only when the request lacks the parent's id
		// is the parent's current raw value used, with null when it has none.
		if(params.containsKey(parentControl.getRawId())) {
			String parentValStr = (String)params.get(parentControl.getRawId());
			this.childControl.setListItems(getChildValues(parentValStr));
		} else {
			Object val = parentControl.getRawValue();
			String parentValStr = val == null ? null : ListFilterRule.formatEnumValue(val);
			this.childControl.setListItems(getChildValues(parentValStr));
		}
	}
	
	/**
	 * Return the list of child values associated with a given parent value. 
	 * 
	 * @param parentVal Parent value
	 * @return List of child values
	 */
	public List<ListItem> getChildValues(String parentVal) {
		// Any parent value not built into the map, including an unformatted one, throws rather
		// than yielding an empty list.
		List<ListItem> items = childVals.get(parentVal);
		if(items == null) {
			throw new IllegalArgumentException("Invalid parent value: "+parentVal);
		}
		return items;
	}
	
	/**
	 * Construct a single ListFilterRule object containing the filter mappings 
	 * for all parent enumeration values.
	 * 
	 * @param filter Filter rule to convert
	 * @param ctrlsById Map of controls indexed by their ID
	 * @return ListFilterRule object containing the filter mappings for all 
	 * parent enumeration values. 
	 */
	public static ListFilterRule build(ListOptionFilter filter, HashMap<String, Control> ctrlsById) 
	{
		// Both controls must be on this screen and be attribute input controls; a control of
		// another type throws ClassCastException.
		LocalEngineAttributeInputControl parent = (LocalEngineAttributeInputControl)ctrlsById.get(filter.getParentControl().getId());
		LocalEngineAttributeInputControl child = (LocalEngineAttributeInputControl)ctrlsById.get(filter.getChildControl().getId());
		
		if(parent == null || child == null) {
			throw new IllegalArgumentException("can't find filter control(s) on this screen");
		}
		
		ListFilterRule fltr = new ListFilterRule(parent, child);

		for(EnumValue ev: filter.getParentEnum().getValues()) {
			String parentValStr = ListFilterRule.formatEnumValue(ev.getValue());
			fltr.parentVals.add(parentValStr);
			List<ListOption> children = filter.getFilteredValues(ev.getValue());
			fltr.childVals.put(parentValStr, toItems(children));
		}
		
		/* And lastly the null entry */
		fltr.childVals.put(null, toItems(filter.getFilteredValues(null)));
		
		return fltr; 
	}
	
	private static List<ListItem> toItems(List<ListOption> options) {
		List<ListItem> items = new ArrayList<ListItem>(options.size());
		for(ListOption opt: options) {
			String strVal = formatEnumValue(opt.getValue());
			items.add(new ListItem(
				opt.getValue(), 
				strVal, 
				opt.getDisplayText(), 
				EncodingUtils.htmlEncode(opt.getDisplayText()),
				true
			));
		}
		return items;
	}
	
	static String formatEnumValue(Object val) 
	{
		// Uncertain is compared by identity and becomes the empty string, so a real empty string
		// needs the separate marker below to stay distinct from it.
		if(val == Uncertain.INSTANCE) {
			return "";
		} else if(val instanceof Double) {
			// Doubles use canonical rounded formatting so the same number always produces the same
			// key.
			return DoublePrecisionFormatter.CANONICAL_ROUNDED.format((Double)val);
		} else if(val instanceof String) {
			return ((String)val).length() > 0 ? (String)val : "<!@?opa-blank?@!>";
		} 
		
		// Only Uncertain, Double and String values are supported; any other type, such as a
		// Boolean or a date, throws.
		throw new IllegalArgumentException("Unexpected enum type.");
	}
	
	
}
