/*
 * Holds one query condition as strings: field name, raw value, operator keyword and an optional
 * conjunction. AdfBCQuery reads these when it builds QBE and finder clauses.
 */
package oracle.apps.mobile.persistence.adfbc;

import oracle.apps.mobile.scripts.api.ScriptQueryParam;

public class AdfBCQueryParam implements ScriptQueryParam {
  // raw string forms; values are resolved when the query string is built
  private String paramName;
  private String paramValue;
  private String paramOp;

  /**
   * Null unless set by the four-argument constructor or the setter. AdfBCQuery then joins with
   * +AND+ in version 2 and above.
   */
  private String paramConjunction;

  /**
   * Leaves every field null for the setters to fill.
   */
  public AdfBCQueryParam() {
  }

  public AdfBCQueryParam(String name, String value, String op) {
    this.paramName = name;
    this.paramValue = value;
    this.paramOp = op;
  }

  public AdfBCQueryParam(String name, String value, String op, String conjunction) {
    this.paramName = name;
    this.paramValue = value;
    this.paramOp = op;
    this.paramConjunction = conjunction;
  }

  public void setParamName(String paramName) {
    this.paramName = paramName;
  }

  @Override
  public String getParamName() {
    return paramName;
  }

  public void setParamValue(String paramValue) {
    this.paramValue = paramValue;
  }

  @Override
  public String getParamValue() {
    return paramValue;
  }

  public void setParamOp(String paramOp) {
    this.paramOp = paramOp;
  }

  @Override
  public String getParamOp() {
    return paramOp;
  }

  public void setParamConjunction(String paramConjunction) {
    this.paramConjunction = paramConjunction;
  }

  @Override
  public String getParamConjunction() {
    return paramConjunction;
  }
}
