/* Internal MRAID commands (window.mraid_internal): mraidinternal:// commands through window.mraidbridge;
 * the SDK answers cacheGet and showFacebookRequestDialog with mraidbridge.fireEvent(event, {callbackId, data}). */
(function () {
  if (window.mraid_internal || !window.mraidbridge || !window.mraid) return;
  var callbacks = {}, nextId = 1;
  function send(command, params) { window.mraidbridge.send('mraidinternal', command, params); }
  function register(callback) { var id = String(nextId++); callbacks[id] = callback; return id; }
  function complete(result) {
    var id = result && String(result.callbackId), cb = callbacks[id];
    delete callbacks[id];
    if (typeof cb === 'function') cb(result.data === undefined ? null : result.data);
  }
  window.mraid.addEventListener('cacheGetCompletedEvent', complete);
  window.mraid.addEventListener('showFacebookRequestDialogCompleted', complete);
  window.mraid_internal = {
    cacheGet: function (key, callback) { send('cacheGet', {key: key, callbackId: register(callback)}); },
    cacheSet: function (key, value) { send('cacheSet', {key: key, value: value}); },
    cacheRemove: function (key) { send('cacheRemove', {key: key}); },
    /* callback receives {request, to} or {error} */
    showFacebookRequestDialog: function (params, callback) {
      send('showfacebookrequestdialog', {params: params || {}, callbackId: register(callback)});
    }
  };
})();
