/*
 * Reports a date-time value that has no local instant in a given time zone, such as a time skipped
 * by a daylight-saving change. The message names the attribute, the instance identifier and the
 * zone id, and the same parts are exposed through getters. isRelated lets screen code attach the
 * error to the control that produced it.
 */
package com.oracle.determinations.interview.web.v2_0.exceptions;

import com.oracle.determinations.interview.engine.data.error.AttributeValueError;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;
import java.util.TimeZone;

public class JSONDateTimeNotExistError extends JSONDataException implements
		AttributeValueError, Serializable {
	private static final long serialVersionUID = 6533071847527663016L;
	private final Object value;
	private final String attr;
	private final InterviewInstanceIdentifier ident;
	private final TimeZone tz;

	public JSONDateTimeNotExistError(String value, String attr,
			InterviewInstanceIdentifier ident, TimeZone tz) {
		// tz must be non-null here, because its id is read while building the message.
		super("Invalid value for attribute \"" + attr + "\" in \"" + ident
				+ "\": " + value + " does not exist in timezone \"" + tz.getID()
				+ "\"");
		this.value = value;
		this.attr = attr;
		this.ident = ident;
		this.tz = tz;
	}

	/**
	 * Returns the rejected text as an Object, as the AttributeValueError contract expects.
	 */
	public Object getValue() {
		return value;
	}

	public InterviewInstanceIdentifier getEntityInstanceIdentifier() {
		return ident;
	}

	public String getAttributeId() {
		return attr;
	}

	@Override
	public boolean isRelated(InterviewControl ctrl) {
		// True only when all three hold: the control belongs to the same instance, it is a
		// date-time input, and its attribute name equals attr.
		return ctrl.getContext().equals(ident)
				&& ctrl instanceof DateTimeInputInterviewControl
				&& ((DateTimeInputInterviewControl) ctrl).getAttribute()
						.getName().equals(attr);
	}

	/**
	 * Returns the zone's id string, not the TimeZone itself.
	 */
	public String getTimeZone() {
		return tz.getID();
	}
}
