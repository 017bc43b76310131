/*
 * The interview script of the mobile web view. The page holds the screen's JSON in interviewPage; the
 * script shows its controls and hands every request to the page bean #{viewScope.interviewPage}
 * (submit(goalState, json) with operation getScreen, submitScreen, navigate, exit, whatIf, restart or
 * ping), then shows the screen it answers with. The container asks getUnsubmittedScreenData() for the
 * answers not yet submitted.
 */
(function (window, document) {
  "use strict";
  var page = window.interviewPage;

  function encodeGoalState(goalState) {
    // '/' travels as U+0153, which the page bean turns back
    return encodeURIComponent(String(goalState).replace(/\//g, "\u0153"));
  }

  function screenData() {
    var attributes = [];
    var inputs = document.querySelectorAll("#opa-interview [data-attribute]");
    for (var i = 0; i < inputs.length; i++) {
      attributes.push({ attributeId: inputs[i].getAttribute("data-attribute"), value: inputs[i].value });
    }
    return [{ entityId: "global", instances: [{ entityId: "global", instanceName: "global", collected: [],
      relationships: [], uploads: [], attributes: attributes }] }];
  }

  function request(operation, extra, done) {
    var json = extra || {};
    json.operation = operation;
    adf.mf.el.invoke("#{viewScope.interviewPage.submit}", [encodeGoalState(page.goalState), JSON.stringify(json)],
      function (req, res) {
        var reply = JSON.parse(res);
        if (reply.goalState) {
          page = reply;
          render();
        }
        if (done) {
          done(reply);
        }
      },
      function (req, res) {
        adf.mf.api.amx.addMessage("ERROR", String(res));
      });
  }

  function render() {
    var root = document.getElementById("opa-interview");
    root.innerHTML = "";
    var controls = (page.screen && page.screen.controls) || page.controls || [];
    for (var i = 0; i < controls.length; i++) {
      var label = document.createElement("label");
      label.textContent = controls[i].text || controls[i].caption || "";
      if (controls[i].attributeId) {
        var input = document.createElement("input");
        input.setAttribute("data-attribute", controls[i].attributeId);
        input.value = controls[i].value == null ? "" : controls[i].value;
        label.appendChild(input);
      }
      root.appendChild(label);
    }
    var next = document.createElement("button");
    next.textContent = "Next";
    next.onclick = function () { request("submitScreen", { data: screenData() }); };
    root.appendChild(next);
  }

  window.getUnsubmittedScreenData = function () {
    return JSON.stringify({ goalState: page.goalState, postData: { operation: "submitScreen", data: screenData() } });
  };
  window.opaInterview = { request: request, render: render };
  document.addEventListener("DOMContentLoaded", render);
})(window, document);
