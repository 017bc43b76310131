/*
 * Maps each report parameter filter operator to a short keyword; toString returns that keyword,
 * and returns an empty string if it is null.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

public enum ReportParamOperators {
	EQUALS("eq"),
	NOT_EQUALS("neq"),
	LESS_THAN("lt"),
	GREATER_THAN("gt"),
	LESS_THAN_OR_EQUAL("le"),
	GREATER_THAN_OR_EQUAL("ge"),
	BEGINS_WITH("bwith"),
	ENDS_WITH("ewith"),
	CONTAINS_ANY("cany"),
	CONTAINS_ALL("call"),
	LIKE("like"),
	TOP("top"),
	BOTTOM("bottom"),
	BETWEEN("bet"),
	IS_NULL("null"),
	IS_NOT_NULL("nnul"),;

	private final String operatorKeyword;

	private ReportParamOperators(String keyword) {
		this.operatorKeyword = keyword;
	};

	/**
	 * Compares by keyword and returns false for null. This overloads Object.equals rather than
	 * overriding it, so calls made through an Object reference still compare identity.
	 */
	public boolean equals(ReportParamOperators otherOperator) {
		return (otherOperator == null) ? false
				: (operatorKeyword == null) ? otherOperator.operatorKeyword == null
				: operatorKeyword.equals(otherOperator.operatorKeyword);
	}

	public String toString() {
		return this.operatorKeyword != null ? this.operatorKeyword : "";

	}
}
