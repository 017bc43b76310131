// cxlib.js: the library customer scripts call. The script engine loads it once; each script then runs
// with the data control (oracle_cxm_dc), the event context (oracle_cxm_event_context), the row
// (oracle_cxm_po) and the event name (oracle_cxm_event) bound, and leaves its outcome in oracleCxmOutcome
// as { outcome: <DefaultEventOutcome> }, each message as { backingMessage: <Message> }.
var CX = (function () {
  var Outcome = Java.type("oracle.apps.mobile.scripts.events.DefaultEventOutcome");
  var Message = Java.type("oracle.apps.mobile.scripts.api.Message");
  var MessageType = Java.type("oracle.apps.mobile.scripts.api.Message$Type");
  var EventOutcome = Java.type("oracle.apps.mobile.scripts.api.EventOutcome");

  function outcome() {
    if (typeof oracleCxmOutcome === "undefined" || oracleCxmOutcome == null) {
      oracleCxmOutcome = { outcome: new Outcome() };
      oracleCxmOutcome.outcome.setResultAction(EventOutcome.OUTCOME_QUALIFIER_SUCCESS);
    }
    return oracleCxmOutcome.outcome;
  }

  function message(type, text) {
    var m = new Message(type);
    m.setMessage(text);
    outcome().addMessage({ backingMessage: m });
  }

  return {
    /** The row the event is about. */
    row: function () { return oracle_cxm_po; },
    /** The name of the event being handled. */
    event: function () { return oracle_cxm_event; },
    /** A field of the row. */
    get: function (field) { return oracle_cxm_po.get(field); },
    /** Changes a field of the row and reports it as modified. */
    set: function (field, value) {
      oracle_cxm_po.put(field, value);
      outcome().setModifiedProperty(field, String(value));
    },
    /** A message for the user. */
    info: function (text) { message(MessageType.INFO, text); },
    /** Stops the operation with an error message. */
    fail: function (text) {
      message(MessageType.ERROR, text);
      outcome().setResultAction(EventOutcome.OUTCOME_QUALIFIER_FAILURE);
    }
  };
})();
