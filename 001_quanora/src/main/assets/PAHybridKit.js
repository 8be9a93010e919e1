(function () {
    if (window.PAHybridKit) {
        return;
    }
    var callbacks = {};
    var callbackCount = 0;
    function send(url) {
        window.prompt("", url);
    }
    function toArg(arg) {
        if (typeof arg === "function") {
            callbackCount++;
            callbacks["cb" + callbackCount] = arg;
            return "cb" + callbackCount;
        }
        if (arg === null || arg === undefined) {
            return "";
        }
        return typeof arg === "object" ? JSON.stringify(arg) : String(arg);
    }
    var kit = {
        inject: function (pluginName, methods) {
            var plugin = kit[pluginName] || (kit[pluginName] = {});
            for (var i = 0; i < methods.length; i++) {
                (function (method) {
                    plugin[method] = function () {
                        var args = [];
                        for (var j = 0; j < arguments.length; j++) {
                            args.push(toArg(arguments[j]));
                        }
                        send("pahybridkit:" + pluginName + ":" + method + ":" + encodeURIComponent(JSON.stringify(args)));
                    };
                })(methods[i]);
            }
        },
        invokeCallback: function (callbackId, keep, args) {
            var callback = callbacks[callbackId] || window[callbackId];
            if (typeof callback === "function") {
                callback.apply(window, args);
            }
        },
        domEvent: {
            trigger: function (name) {
                var event = document.createEvent("Events");
                event.initEvent(name, false, false);
                event.args = Array.prototype.slice.call(arguments, 1);
                document.dispatchEvent(event);
            }
        }
    };
    window.PAHybridKit = kit;
    send("pahybridkit:event.domEvent:onPAHybridKitJSReady");
})();
