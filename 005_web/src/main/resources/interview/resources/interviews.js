/*
 * Interview client: reads the page JSON the shell holds (#opa-page-json) and shows its screen in
 * #opa-interview: the title, each control's caption, an input per input control (with the value and
 * errors the JSON gives), the screen's buttons and its stages. Answers are posted as JSON to the
 * interview's JSONInvestigate route (submitScreen, navigate, changeLanguage) and the screen of the
 * answer is shown in turn.
 */
(function () {
    "use strict";

    var root = document.getElementById("opa-interview");
    var page = JSON.parse(document.getElementById("opa-page-json").textContent);
    var config = page;  // the first page carries the interview's properties

    function el(tag, attrs, text) {
        var node = document.createElement(tag);
        Object.keys(attrs || {}).forEach(function (name) {
            node.setAttribute(name, attrs[name]);
        });
        if (text !== undefined && text !== null) {
            node.textContent = text;
        }
        return node;
    }

    function instanceKey(id) {
        return id.entityId + "/" + id.instanceName;
    }

    /** Attribute values of the page's data, by instance key and attribute id. */
    function values(data) {
        var all = {};
        (data || []).forEach(function (entity) {
            entity.instances.forEach(function (instance) {
                var attrs = all[instanceKey(instance)] = {};
                instance.attributes.forEach(function (attr) {
                    attrs[attr.attributeId] = attr.value;
                });
            });
        });
        return all;
    }

    function showErrors(parent, errors) {
        errors.forEach(function (error) {
            parent.appendChild(el("p", {"class": "opa-error"}, error.message || error.rawMessage));
        });
    }

    function errorsOf(ctrl) {
        return (page.errors || []).filter(function (error) {
            return ctrl.attributeId && error.attributeId === ctrl.attributeId && ctrl.entityInstanceId
                && error.entityId === ctrl.entityInstanceId.entityId && error.entityInstanceId === ctrl.entityInstanceId.instanceName;
        });
    }

    function inputFor(ctrl, value) {
        var input;
        var options = ctrl.listOptions || (ctrl.type === "boolean" ? [{value: true, rawDisplayText: "Yes"}, {value: false, rawDisplayText: "No"}] : null);
        if (options) {
            input = el("select");
            input.appendChild(el("option", {value: ""}, ""));
            options.forEach(function (option) {
                var item = el("option", {value: JSON.stringify(option.value)}, option.rawDisplayText);
                item.selected = JSON.stringify(option.value) === JSON.stringify(value);
                input.appendChild(item);
            });
        } else {
            input = el("input", {type: {number: "number", currency: "number", date: "date"}[ctrl.type] || "text"});
            input.value = value === null || value === undefined || typeof value === "object" ? "" : value;
        }
        input.disabled = ctrl.currentState === "READONLY";
        input.setAttribute("data-opa-control", ctrl.id);
        return input;
    }

    /** The posted value of an input: null when empty, else typed as the attribute is. */
    function valueOf(ctrl, input) {
        if (input.value === "") {
            return null;
        }
        if (input.tagName === "SELECT") {
            return JSON.parse(input.value);
        }
        return ctrl.type === "number" || ctrl.type === "currency" ? Number(input.value) : input.value;
    }

    function renderControls(parent, controls, current, inputs) {
        controls.forEach(function (ctrl) {
            if (ctrl.currentState === "HIDDEN") {
                return;
            }
            var box = el("div", {"class": "opa-control opa-" + ctrl.type, id: "opa-control-" + ctrl.id});
            var caption = ctrl.content !== undefined ? null : ctrl.rawCaption;
            if (ctrl.attributeId) {
                var instance = current[instanceKey(ctrl.entityInstanceId)] || {};
                var input = inputFor(ctrl, instance[ctrl.attributeId]);
                input.id = "opa-input-" + ctrl.id;
                box.appendChild(el("label", {"for": input.id}, caption));
                box.appendChild(input);
                inputs.push({ctrl: ctrl, input: input});
            } else if (ctrl.content !== undefined) {
                box.appendChild(el("div", {"class": "opa-content"}, ctrl.content));
            } else if (caption) {
                box.appendChild(el("p", {}, caption));
            }
            showErrors(box, errorsOf(ctrl));
            if (ctrl.controls) {
                renderControls(box, ctrl.controls, current, inputs);
            }
            parent.appendChild(box);
        });
    }

    /** The answers of the inputs, as the submit data of their entity instances. */
    function submitData(inputs) {
        var entities = {};
        inputs.forEach(function (item) {
            if (item.input.disabled) {
                return;
            }
            var id = item.ctrl.entityInstanceId;
            var entity = entities[id.entityId] = entities[id.entityId] || {entityId: id.entityId, instances: {}};
            var instance = entity.instances[id.instanceName] = entity.instances[id.instanceName]
                || {entityId: id.entityId, instanceName: id.instanceName, collected: [], relationships: [], uploads: [], attributes: []};
            instance.attributes.push({attributeId: item.ctrl.attributeId, value: valueOf(item.ctrl, item.input)});
        });
        return Object.keys(entities).map(function (name) {
            var entity = entities[name];
            return {entityId: entity.entityId, instances: Object.keys(entity.instances).map(function (key) {
                return entity.instances[key];
            })};
        });
    }

    function post(request) {
        var xhr = new XMLHttpRequest();
        xhr.open("POST", page.jsonInvestigateUri);
        xhr.setRequestHeader("Content-Type", "application/json");
        xhr.onload = function () {
            var answer = JSON.parse(xhr.responseText);
            if (answer.interviewProperties) {
                config = answer;
            }
            var kept = {};
            if (!answer.screen || (answer.errors && answer.screen.id === page.screen.id)) {
                // refused: the answers given stay in their inputs
                root.querySelectorAll("[data-opa-control]").forEach(function (input) {
                    kept[input.getAttribute("data-opa-control")] = input.value;
                });
            }
            page = answer.screen ? answer : {screen: page.screen, data: page.data, errors: answer.errors,
                jsonInvestigateUri: page.jsonInvestigateUri};
            render();
            root.querySelectorAll("[data-opa-control]").forEach(function (input) {
                if (kept.hasOwnProperty(input.getAttribute("data-opa-control"))) {
                    input.value = kept[input.getAttribute("data-opa-control")];
                }
            });
        };
        xhr.send(JSON.stringify(request));
    }

    function button(parent, caption, onClick) {
        var node = el("button", {type: "button"}, caption);
        node.addEventListener("click", onClick);
        parent.appendChild(node);
    }

    function render() {
        root.textContent = "";
        var screen = page.screen;
        if (!screen) {
            showErrors(root, page.errors || []);
            return;
        }
        var locales = (config.interviewProperties || {}).supportedLocales || [];
        if (locales.length > 1) {
            var language = el("select", {"class": "opa-language"});
            locales.forEach(function (locale) {
                var item = el("option", {value: locale}, locale);
                item.selected = locale === config.interviewProperties.locale;
                language.appendChild(item);
            });
            language.addEventListener("change", function () {
                post({operation: "changeLanguage", locale: language.value});
            });
            root.appendChild(language);
        }
        var stages = el("ul", {"class": "opa-stages"});
        (screen.progressStages || []).forEach(function (stage) {
            (stage.items || []).forEach(function (item) {
                var entry = el("li", {"class": item.isCurrent ? "opa-current" : ""});
                if (item.investigateUri && !item.isCurrent) {
                    button(entry, item.rawText, function () {
                        post({operation: "navigate", nextUri: item.investigateUri, data: submitData(inputs)});
                    });
                } else {
                    entry.textContent = item.rawText;
                }
                stages.appendChild(entry);
            });
        });
        root.appendChild(stages);
        var form = el("form", {"class": "opa-screen"});
        form.appendChild(el("h1", {}, screen.rawTitle));
        showErrors(form, (page.errors || []).filter(function (error) {
            return !error.attributeId;
        }));
        var inputs = [];
        renderControls(form, screen.controls || [], values(page.data), inputs);
        var buttons = el("div", {"class": "opa-buttons"});
        if (screen.backButtonUri) {
            button(buttons, screen.rawBackCaption, function () {
                post({operation: "navigate", nextUri: screen.backButtonUri, data: submitData(inputs)});
            });
        }
        if (screen.rawSubmitCaption && screen.screenAction !== "stop") {
            var submit = el("button", {type: "submit"}, screen.rawSubmitCaption);
            buttons.appendChild(submit);
        }
        form.appendChild(buttons);
        form.addEventListener("submit", function (event) {
            event.preventDefault();
            post({operation: "submitScreen", data: submitData(inputs)});
        });
        root.appendChild(form);
    }

    render();
}());
